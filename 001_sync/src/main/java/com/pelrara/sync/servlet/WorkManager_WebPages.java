/*
 * Builds the pages, plain-text replies and downloads that the servlet returns to browsers and
 * devices: the user home page with client-install links, Notes ID management, problem reports,
 * Apple profile generation, client update checks, per-device security actions and two tell-command
 * consoles. Each handler takes an already deserialized request and fills the response object in
 * place: the body through WorkManager.getBytesSafe, plus status and headers. Nearly every handler
 * starts with protectAgainstXFSAttacks, and most end with checkForMissingBody, which turns a
 * bodiless 200 into a 500. Pages are assembled in a StringBuilder from message templates, with
 * appendGenericPre and appendGenericPost supplying the shared head and footer and
 * getSafeRequestURI and getSafeHTMLRoot supplying link targets. Admin power comes from
 * verifyAdminRights, and both command pages funnel into executeTellCommand, which runs an admin
 * add-in and captures what it prints.
 */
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
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.addin.ShowUser;
import com.pelrara.sync.util.Constrained;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.dca.access.ShimmerIdProfileInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.TravelerServerInfo;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.lang.StringEscapeUtils;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordByDeviceID;
import com.pelrara.sync.db.queries.SelecttsAccountIDFromName;
import com.pelrara.sync.security.GenerateDeviceConfig;
import java.util.Iterator;
import java.util.Set;
import com.pelrara.sync.admin.addin.Security;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.NonceCacheManager;
import javax.servlet.http.HttpServletResponse;
import lotus.domino.Document;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.util.Version;
import lotus.domino.NotesException;
import lotus.notes.addins.DominoServer;
import lotus.notes.addins.ServerAccess;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.AddinParameters;
import com.pelrara.sync.admin.addin.AdminData;
import com.pelrara.sync.admin.addin.BannedDoc;
import com.pelrara.sync.admin.addin.ClearAnchors;
import com.pelrara.sync.admin.addin.ClearCache;
import com.pelrara.sync.admin.addin.CommandList;
import com.pelrara.sync.admin.addin.DeleteDeviceProfile;
import com.pelrara.sync.admin.addin.DeleteUser;
import com.pelrara.sync.admin.addin.DumpUser;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.admin.addin.Policy;
import com.pelrara.sync.admin.addin.Push;
import com.pelrara.sync.admin.addin.RemoveDeleteStubs;
import com.pelrara.sync.admin.addin.ResetUser;
import com.pelrara.sync.admin.addin.ShowActive;
import com.pelrara.sync.admin.addin.ShowUsers;
import com.pelrara.sync.admin.addin.Stat;
import com.pelrara.sync.admin.addin.StopSync;
import java.io.UnsupportedEncodingException;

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
	 * Same text as the key names that handleCheckForUpdate writes into its plain-text reply, one
	 * key=value pair per CRLF-terminated line.
	 */
	private static final String MOBILE_INSTALLER_KEY_DOWNLOAD_LINK = "DownloadLink";
	private static final String MOBILE_INSTALLER_KEY_VERSION = "Version";
	private static final String MOBILE_INSTALLER_KEY_LMI_APP_CONFIG_FILE = "LMIAppConfigFile";	

	/** Possible app name values used in Mobile Installer */
	public static final String MOBILE_INSTALLER_VALUE_APP_NAME_LMI = "Lotus Installer";
	/**
	 * App name that handleGet and buildClientInstallLinks pass to ClientManager.getClientVersion
	 * when they look up the Android build held on the server. handleCheckForUpdate accepts the
	 * same text in sReq.appName.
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
	 * Element ids for the install forms, links and paragraphs; buildClientInstallLinks writes the
	 * same text inline. The Android and Apple prefixes matter because the unrecognized-device
	 * branch there rewrites id="Android and id="Apple to Bold-prefixed ids.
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
	 * Added to the home page footer only when buildClientInstallLinks reports an unrecognized
	 * device, which is the case where the install elements were written with the hidden attribute.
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
		// The instance is created during class initialisation, so every caller gets the same
		// object without any locking here.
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
		final String METHOD = "handleGet";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager_WebPages", METHOD, 202, 0,
				"DeviceType="+sReq.deviceType+", CmdDeviceType="+sReq.cmdDeviceType+", Locale="+sReq.userLocale);
		}

		// When user names are not allowed, the status header shows NAME_MASK in place of the
		// normalized user id; the rest of the page is built the same way.
		boolean bMaskUserName = !Configuration.NTS_SERVLET_ALLOW_USER_NAMES.getBoolean();
		
		// make sure that someone can't use an XFS attack to access the server
		protectAgainstXFSAttacks(sRes);
		
		// Computed before anything else because admin rights add the commands link even when user
		// commands are disabled, and even when bIsValidUser is false.
		boolean hasAdminRights = verifyAdminRights(dbInfo);

		// fall back to the request's device type when the command gives no specific one
		DeviceType devType = (0==sReq.cmdDeviceType.getSpecificDeviceType()) ? sReq.deviceType : sReq.cmdDeviceType;
		
		// Used as the target of every form and link on this page. When an external URL with a path
		// is configured, it is that path, not the URI the request came in on.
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
			// The store redirect needs a non-empty configured store link. Without the empty check,
			// contains("") would be true for every redirect URL and any request could trigger a
			// refresh to an empty target. When all three hold, the page head gets a zero-second
			// meta refresh to the configured store link.
			if ( !"".equals(Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString())
					&& sReq.redirectURL.contains(Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString()) 
					&& Gatekeeper.CLIENT_INSTALL_ANDROID_FROM_APP_STORE.isFeatureEnabled(sReq.userId)) {
				appendGenericPre(sb, sReq, 
					MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale), 
					"<meta http-equiv=\"Refresh\" CONTENT=\"0; URL=" + Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString() + "\">");		
			} else {
				// Otherwise only a client build held on the server can be offered. Its version is
				// looked up for device type 700, and a null version means no build is available.
				String strClientVersionInstalledOnServerAndroid = ClientManager.getInstance().getClientVersion(new DeviceType(700), MOBILE_INSTALLER_VALUE_APP_NAME_LNT, sReq.userId, sReq.userLocale, false);
				// With no server build, the request's redirectURL is ignored and the page is built
				// without any refresh tag.
				if (null == strClientVersionInstalledOnServerAndroid) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", METHOD, 248, 0,
							"Redirect URL " + sReq.redirectURL + " is no longer available and will be ignored.");
					}
					appendGenericPre(sb, sReq, 
						MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale), 
						"");		
				} else {
					// The redirect target is rebuilt from the HTML root, a fixed folder path, the
					// server's version and the file name mapped to client type 200; the request's
					// redirectURL only decides whether this branch runs. For example, with no
					// external root and version V the target is
					// /travelerclients/Traveler/android/V/ followed by the mapped file name.
					String androidRedirectURLValue = getSafeHTMLRoot()+"/travelerclients"+"/Traveler"+"/android"+"/" + strClientVersionInstalledOnServerAndroid + "/"+ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(200));
					
					// A differing redirectURL is only logged; the rebuilt value is used either
					// way.
					if (!sReq.redirectURL.equals(androidRedirectURLValue)) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", METHOD, 266, 0,
								"Redirect URL " + sReq.redirectURL + " is being replaced with " + androidRedirectURLValue);
						}
					}				
				
					appendGenericPre(sb, sReq, 
						MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale), 
						"<meta http-equiv=\"Refresh\" CONTENT=\"0; URL=" + androidRedirectURLValue + "\">");		
				}

			}
		} else {
			// Invalid users, disabled installs, non-Android devices and requests without a
			// redirectURL all get the plain header with no meta tag.
			appendGenericPre(sb, sReq, 
					MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale), 
					"");
		}

		// Prevent Apple OS 3 and OS 2 devices from installing
		
		// Check to see whether an if/then block is hit in order to prevent an install... 
		boolean bIsInstallAllowed = true;
		// Stays null unless one of the two blocked device types is found below; it then replaces
		// the friendly status text in the page header.
		String installProhibitedMessage = null;
		// The install block applies only when client install and Apple user agents are allowed,
		// the install-mode check passes, the device is Apple ActiveSync with a user agent, and the
		// Apple profile feature is enabled for this user. Only the two specific types the log text
		// names as Apple OS 3 (410) and OS 2 (405) are then blocked.
		if (Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL.getBoolean() 
				&& Configuration.NTS_USER_AGENT_ALLOWED_APPLE.getBoolean() 
				&& Configuration.isInstallLotusLive() 
				&& devType.isAppleActiveSyncDevice() 
				&& (null != sReq.userAgent)
				// check that the user is allowed to install the traveler profile from us
				&& Gatekeeper.CLIENT_INSTALL_APPLE_PROFILE_FROM_TRAVELER_SERVER.isFeatureEnabled(sReq.userId) ) {
			if ( devType.isDeviceSpecific(410)) {
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", METHOD, 292, 0,
						"Apple OS 3 device detected (" + sReq.userAgent +") which is not allowed in LotusLive, so preventing the install.");
				}					
				// Clearing this also suppresses the install links section further down, not only
				// the header text.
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
			// getStatusMessageFriendly runs a show-user command for this user to get the status
			// text, so the status header costs a command run on every home page view.
			sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", 
					MsgResource.getDeviceMessage("ESM_WEB_STR_USER_STATUS_FOR_USER", sReq.userLocale, bMaskUserName ? NAME_MASK : StringUtil.normalizeCanonicalAddress(sReq.userId)),
				getStatusMessageFriendly(sReq, sRes)));
				
		} else {
			// For a blocked device, the prohibited-install message stands in for the status text
			// and show-user is not run.
			sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", 
					MsgResource.getDeviceMessage("ESM_WEB_STR_USER_STATUS_FOR_USER", sReq.userLocale, bMaskUserName ? NAME_MASK : StringUtil.normalizeCanonicalAddress(sReq.userId)),
				installProhibitedMessage));			
		}
		
		// Stays false unless install links are built; it then carries buildClientInstallLinks'
		// result, which is true for an unrecognized device.
		boolean bUseJSForClientInstallLinks = false;
		// buildClientInstallLinks can't run if we don't have a dbInfo
        if( bIsValidUser && bIsInstallAllowed && Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL.getBoolean() )
        {
            // Appends the install section straight into sb, between the status header and the
            // remaining links.
            bUseJSForClientInstallLinks = buildClientInstallLinks(sReq, dbInfo, devType, safeRequestURI, sb);
        }
		
        // don't let users manage their security if they don't have a device that's included in the PushServer devices list
		if( bIsValidUser && Configuration.NTS_SERVLET_ALLOW_USER_MANAGE_SECURITY.getBoolean() && !PushServer.getInstance().getDevices(dbInfo.getTravelerUser()).isEmpty()  )
		{
			// Reached only for a valid user. Because bIsValidUser is tested first,
			// dbInfo.getTravelerUser() never runs for an unknown user whose dbInfo is null. The
			// link is also hidden when the push server lists no devices for the user.
			sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_GENERIC_MIDDLE", 
				safeRequestURI, 
				"getManageSecurity", 
				MsgResource.getDeviceMessage("ESM_WEB_STR_MANAGE_SECURITY", sReq.userLocale),
				MsgResource.getDeviceMessage("ESM_WEB_STR_MANAGE_SECURITY_DESCRIPTION", sReq.userLocale)));	
		}

		if( bIsValidUser && Configuration.NTS_SERVLET_ALLOW_MANAGE_NOTES_ID.getBoolean() )
		{
			// Each middle block takes the form target, the action value it sends back, the link
			// text and its description.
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
			// Admins get this link even for an invalid user or with user commands disabled;
			// handleGetCommand applies the same rule when the command runs.
			sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_GENERIC_MIDDLE", 
				safeRequestURI, 
				"getCommand",
				MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE_COMMANDS", sReq.userLocale),
				MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE_COMMANDS_DESCRIPTION", sReq.userLocale)));	
		}

		// Shown only for a valid user with problem reports enabled; handleGetReportProblem checks
		// the same setting again on its own.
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
	    
		// The footer above adds the client script only for unrecognized devices. The finished page
		// is then handed over as UTF-8 HTML.
		WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
		
		// Turns the response into a 500 if the conversion left neither a body nor a body document
		// while the status is still 200.
		checkForMissingBody( sReq, sRes );
	}

    /**
     * Appends the client install section to mainPage and returns true when the device is neither a
     * recognized Android device nor a recognized Apple device with an option available. For each
     * platform it works out which options exist, builds a heading block and a download-link
     * string, and then orders the output. A recognized device gets only its own block, with bold
     * links. Anything else gets a hidden unknown-device heading plus both platform blocks, bolded
     * and with renamed ids. The download links of platforms not already placed are appended last.
     */
    private boolean buildClientInstallLinks(NTSServletRequestSerializable sReq, DominoDBInfo dbInfo, DeviceType devType,
            String safeRequestURI, StringBuilder mainPage)
    {
        // do we want to show Android client config/install option?
        boolean isAndroidAvailable = Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL_ANDROID.getBoolean()
                && Configuration.NTS_USER_AGENT_ALLOWED_ANDROID.getBoolean();
        // The store option needs Android allowed, a non-empty configured store link and the store
        // feature enabled for this user.
        boolean bAndroidInstallAppStore = isAndroidAvailable
                && !Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString().isEmpty()
                && Gatekeeper.CLIENT_INSTALL_ANDROID_FROM_APP_STORE.isFeatureEnabled(sReq.userId);
        // Provisional until a server build is found; it is narrowed just below.
        boolean bAndroidInstallServer = isAndroidAvailable
                && Gatekeeper.CLIENT_INSTALL_ANDROID_FROM_TRAVELER_SERVER.isFeatureEnabled(sReq.userId);
        String strClientVersionInstalledOnServerAndroid = "";
        if (isAndroidAvailable)
        {
            // The version is fetched only when the server option is still possible, otherwise the
            // empty string stands in.
            strClientVersionInstalledOnServerAndroid = bAndroidInstallServer
                    ? ClientManager.getInstance().getClientVersion(new DeviceType(700),
                            "Lotus Traveler", sReq.userId, sReq.userLocale, false)
                    : "";
            // A null or empty version drops the server option, so a server with no Android build
            // never offers a dead link.
            bAndroidInstallServer = bAndroidInstallServer && null != strClientVersionInstalledOnServerAndroid
                    && !strClientVersionInstalledOnServerAndroid.isEmpty();
            // Android counts as available only if at least one option survived. For example, with
            // the store link empty and no server build, both are false and no Android section is
            // built.
            isAndroidAvailable = bAndroidInstallServer || bAndroidInstallAppStore;
        }
        // do we want to show Apple client config/install option?
        boolean bAppleProfileInstallServer = Configuration.NTS_USER_AGENT_ALLOWED_APPLE.getBoolean()
                && Gatekeeper.CLIENT_INSTALL_APPLE_PROFILE_FROM_TRAVELER_SERVER.isFeatureEnabled(sReq.userId)
                && new File(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + "client/Apple.xml").exists()
                && Gatekeeper.CLIENT_INSTALL_APPLE_PROFILE_FROM_TRAVELER_SERVER.isFeatureEnabled(sReq.userId);
        // The store option needs a non-empty configured store link and both gatekeeper features
        // enabled for this user.
        boolean bAppleVerseInstallAppStore = !Configuration.NTS_CLIENT_INSTALL_LINK_APPLE_IBM_APP_STORE.getString()
                .isEmpty() && Gatekeeper.CLIENT_INSTALL_VERSE_IOS_FROM_APP_STORE.isFeatureEnabled(sReq.userId)
                && Gatekeeper.IBM_IOS_CLIENT.isFeatureEnabled(sReq.userId);
        // Apple counts as available when either option exists.
        boolean isAppleAvailable = bAppleProfileInstallServer || bAppleVerseInstallAppStore;
        // construct links print panel
        String safeHTMLRoot = getSafeHTMLRoot();
        // One map is reused for every form. It is cleared before each use because getFormLink
        // writes every entry present as a hidden input.
        Map<String, String> inputHiddenParameters = new HashMap<>();
        StringBuilder linkData = new StringBuilder(256);
        // A device counts as recognized only if its platform also has an option. An Android device
        // with no Android option therefore falls into the unknown case and gets the comprehensive
        // layout.
        boolean isDeviceAndroid = devType.isAndroidSyncMLDevice() && isAndroidAvailable;
        boolean isDeviceApple = devType.isAppleDevice() && isAppleAvailable;
        // This value is also the hidden flag passed to every element built below, so on an
        // unrecognized device every element is written hidden.
        boolean isDeviceUnknown = !isDeviceAndroid && !isDeviceApple;
        // Android section
        String androidLinkH1 = "";
        String androidDownloadLink = "";
        if (isAndroidAvailable)
        {
            // The external URL is URL-encoded for the hidden address field. If encoding throws,
            // the error is logged and the raw value is used.
            String androidAddressValue = DominoConfig.getExternalURL(sReq);
            try
            {
                androidAddressValue = URLEncoder.encode(androidAddressValue, "UTF-8");
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "buildClientInstallLinks", 458, 0, "Error trying to URL encode " + androidAddressValue, e);
                }
            }
            // The logon name gets the same treatment: encoded when possible, raw after a logged
            // failure.
            String androidUserIdValue = WorkManager.getLogonNameForClientConfig(sReq, dbInfo, true);
            try
            {
                androidUserIdValue = URLEncoder.encode(androidUserIdValue, "UTF-8");
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.SEVERE))
                {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "buildClientInstallLinks", 468, 0, "Error trying to URL encode " + androidUserIdValue, e);
                }
            }
            // Stays empty unless the store option is on.
            String downloadLinkAndroidAppStore = "";
            if (bAndroidInstallAppStore)
            {
                // When the configured link equals the store keyword (any case), no link can be
                // made, so only a paragraph with the company-store message is shown.
                if (Configuration.KEYWORD_MYSTORE.equalsIgnoreCase(Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString()))
                {
                    downloadLinkAndroidAppStore = getParagraph("AndroidAppStore", isDeviceUnknown,
                            MsgResource.getDeviceMessage("ESM_WEB_038_DOWNLOAD_ANDROID_VERSE_APP_FROM_COMPANY_APP_STORE", sReq.userLocale));
                }
                else
                {
                    // Otherwise the store redirect is the HTML root, a slash, the configured link
                    // and /NotesTraveler.apk. For example, with no external root and link L, it is
                    // /L/NotesTraveler.apk.
                    final StringBuilder androidRedirectURLValueAppStore = new StringBuilder(256);
                    androidRedirectURLValueAppStore.append(safeHTMLRoot).append('/');
                    androidRedirectURLValueAppStore.append(Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString());
                    androidRedirectURLValueAppStore.append("/NotesTraveler.apk");
                    inputHiddenParameters.clear(); // reset
                    inputHiddenParameters.put("action", "GET");
                    inputHiddenParameters.put("deviceType", Integer.toString(700));
                    inputHiddenParameters.put("address", androidAddressValue);
                    inputHiddenParameters.put("userId", androidUserIdValue);
                    inputHiddenParameters.put("redirectURL", androidRedirectURLValueAppStore.toString());
                    // Posting this form sends action GET with the redirectURL back to
                    // safeRequestURI. handleGet then finds the configured store link inside
                    // redirectURL and refreshes to that configured link.
                    downloadLinkAndroidAppStore = getFormLink("AndroidAppStoreFormButton", "AndroidAppStore", safeRequestURI,
                            inputHiddenParameters, "btn-link-normal",
                            MsgResource.getDeviceMessage("ESM_WEB_038_DOWNLOAD_ANDROID_VERSE_APP_FROM_GOOGLE_PLAY_APP_STORE", sReq.userLocale),
                            isDeviceUnknown);
                }
            }
            String downloadLinkAndroidServer = "";
            if (bAndroidInstallServer)
            {
                // Built exactly as handleGet rebuilds its Android redirect, so a redirect coming
                // from this form matches there and is not replaced.
                final StringBuilder androidRedirectURLValueServer = new StringBuilder(256);
                androidRedirectURLValueServer.append(safeHTMLRoot)
                        .append("/travelerclients")
                        .append("/Traveler")
                        .append("/android").append('/');
                androidRedirectURLValueServer.append(strClientVersionInstalledOnServerAndroid).append('/')
                        .append(ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(200)));
                // Cleared so no field from the store form leaks into this one.
                inputHiddenParameters.clear();
                inputHiddenParameters.put("action", "GET");
                inputHiddenParameters.put("deviceType", Integer.toString(700));
                inputHiddenParameters.put("address", androidAddressValue);
                inputHiddenParameters.put("userId", androidUserIdValue);
                inputHiddenParameters.put("redirectURL", androidRedirectURLValueServer.toString());
                downloadLinkAndroidServer = getFormLink("AndroidServerFormButton", "AndroidServerFormButton", safeRequestURI,
                        inputHiddenParameters, "btn-link-normal",
                        MsgResource.getDeviceMessage("ESM_WEB_038_DOWNLOAD_ANDROID_TRAVELER_APP_FROM_SERVER", sReq.userLocale),
                        isDeviceUnknown);
            }
            // linkData is shared scratch space for the heading blocks, so it is emptied before
            // each block.
            linkData.setLength(0);
            if (bAndroidInstallAppStore)
            {
                // With both options the store link comes first and the server link follows; with
                // only the server option, it alone is used.
                androidDownloadLink = downloadLinkAndroidAppStore + (bAndroidInstallServer ? downloadLinkAndroidServer : "");
            }
            else if (bAndroidInstallServer)
            {
                androidDownloadLink = downloadLinkAndroidServer;
            }
            // The title template gets an empty attribute string and the download links, so the
            // links sit inside the heading.
            linkData.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_CLIENT_INSTALL_TITLE", "", androidDownloadLink));
            // The descriptive paragraph is hidden on an unrecognized device, like the links.
            linkData.append(getParagraph("AndroidId", isDeviceUnknown,
                    MsgResource.getDeviceMessage("ESM_WEB_010_CLIENT_INSTALL_ANDROID", sReq.userLocale,
                            MsgResource.getDeviceMessage("ESM_WEB_STR_ANDROID", sReq.userLocale))));
            androidLinkH1 = linkData.toString();
        }
        // Apple section
        String appleLinkH1 = "";
        String appleDownloadLink = "";
        if (isAppleAvailable)
        {
            // The profile is not linked directly. A form posts action getClientConfigFile with
            // device type 400 back to safeRequestURI, where handleGetClientConfigFile builds it.
            String downloadLinkAppleProfile = "";
            if (bAppleProfileInstallServer)
            {
                // Cleared so the Android hidden fields are not sent with the Apple form.
                inputHiddenParameters.clear();
                inputHiddenParameters.put("action", "getClientConfigFile");
                inputHiddenParameters.put("deviceType", Integer.toString(400));
                downloadLinkAppleProfile = getFormLink("AppleEASFormButton", "AppleEASFormButton", safeRequestURI,
                        inputHiddenParameters, "btn-link-normal",
                        MsgResource.getDeviceMessage("ESM_WEB_STR_GENERATE_AN_APPLE_PROFILE", sReq.userLocale), isDeviceUnknown);
            }
            String downloadLinkAppleVerse = "";
            if (bAppleVerseInstallAppStore)
            {
                // The same store keyword rule as for Android: only a paragraph, no link.
                if (Configuration.KEYWORD_MYSTORE.equalsIgnoreCase(Configuration.NTS_CLIENT_INSTALL_LINK_APPLE_IBM_APP_STORE.getString()))
                {
                    downloadLinkAppleVerse = getParagraph("AppleAppLink", isDeviceUnknown,
                            MsgResource.getDeviceMessage("ESM_WEB_038_DOWNLOAD_APPLE_TRAVELER_APP_COMPANY_APP_STORE", sReq.userLocale));
                }
                else
                {
                    // A configured store link becomes a plain anchor to that link, with no form
                    // and no hidden fields.
                    downloadLinkAppleVerse = getLink("AppleAppLink", isDeviceUnknown,
                            Configuration.NTS_CLIENT_INSTALL_LINK_APPLE_IBM_APP_STORE.getString(),
                            MsgResource.getDeviceMessage("ESM_WEB_038_DOWNLOAD_APPLE_TRAVELER_APP_APPLE_APP_STORE", sReq.userLocale));
                }
            }
            // see if Verse client is supported by this device info
            linkData.setLength(0);
            // The store link is offered only to non-Apple devices or Apple devices whose specific
            // type is above 430. For example, an Apple device of type 415 with both options gets
            // only the profile link, while type 440 gets the store link followed by the profile
            // link. An Apple device of type 415 with only the store option gets an empty link
            // string.
            if (bAppleVerseInstallAppStore && (!devType.isAppleDevice() || devType.getSpecificDeviceType() > 430))
            {
                appleDownloadLink = downloadLinkAppleVerse + (bAppleProfileInstallServer ? downloadLinkAppleProfile : "");
            }
            else if (bAppleProfileInstallServer)
            {
                appleDownloadLink = downloadLinkAppleProfile;
            }
            // Built the same way as the Android heading: title with links, then a paragraph.
            linkData.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_CLIENT_INSTALL_TITLE", "", appleDownloadLink));
            linkData.append(getParagraph("AppleId", isDeviceUnknown,
                    MsgResource.getDeviceMessage("ESM_WEB_010_CLIENT_INSTALL_APPLE", sReq.userLocale,
                            MsgResource.getDeviceMessage("ESM_WEB_STR_APPLE", sReq.userLocale))));
            appleLinkH1 = linkData.toString();
        }
        // unknown device section
        linkData.setLength(0);
        // The unknown-device heading always carries id UnknownClientInstall and the hidden
        // attribute, whatever the device.
        linkData.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_CLIENT_INSTALL_TITLE", " id=\"UnknownClientInstall\" hidden",
                MsgResource.getDeviceMessage("ESM_WEB_STR_CONFIGURE_YOUR_DEVICE", sReq.userLocale)));
        // Hidden on an unrecognized device like the other elements, so that device sees nothing
        // until the footer script is loaded.
        linkData.append(getParagraph("UnknownId", isDeviceUnknown,
                MsgResource.getDeviceMessage("ESM_WEB_010_CLIENT_INSTALL_UNKNOWN", sReq.userLocale)));
        String unknownH1 = linkData.toString();
        // show client config download URL in right order for known device types
        if (isDeviceAndroid)
        {
            // Android title with bold links
            androidLinkH1 = androidLinkH1.replaceAll("btn-link-normal", "btn-link-bold");
            // The Android block already contains the Android download links, so they are not
            // appended again below.
            mainPage.append(androidLinkH1);
            isAndroidAvailable = false; // no need to output links below
        }
        else if (isDeviceApple)
        {
            // Apple title with bold links
            appleLinkH1 = appleLinkH1.replaceAll("btn-link-normal", "btn-link-bold");
            // Same as for Android: the block carries its links, and the flag stops a second copy.
            mainPage.append(appleLinkH1);
            isAppleAvailable = false; // no need to output links below
        }
        else
        {
            // comprehensive links for all types of device (unknown or uncovered)
            androidLinkH1 = androidLinkH1.replaceAll("btn-link-normal", "btn-link-bold").replaceAll("<hr/>", "").replaceAll("id=\"Android", "id=\"BoldAndroid");
            appleLinkH1 = appleLinkH1.replaceAll("btn-link-normal", "btn-link-bold").replaceAll("<hr/>", "").replaceAll("id=\"Apple", "id=\"BoldApple");
            mainPage.append(unknownH1);
            mainPage.append(androidLinkH1);
            mainPage.append(appleLinkH1);
        }
        // output the download links of platforms not already shown above
        if (isAndroidAvailable)
        {
            // Android links without a heading: for an Apple device they follow the Apple block,
            // and for an unrecognized device they repeat the links in their original ids.
            mainPage.append(androidDownloadLink);
        }
        if (isAppleAvailable)
        {
            // Apple links, appended on the same terms as the Android ones above.
            mainPage.append(appleDownloadLink);
        }
        // The caller uses true to add the client script to the footer.
        return isDeviceUnknown;
    }

    /**
     * Builds an anchor, adding the hidden attribute when asked. Id, href and text are inserted as
     * given, so callers pass values that are already valid in HTML.
     */
    private String getLink(String linkId, boolean isHidden, String href, String linkText)
    {
        StringBuilder sb = new StringBuilder(512);
        sb.append("<a id=\"").append(linkId).append('"');
        if (isHidden)
        {
            sb.append(" hidden");
        }
        sb.append(" href=\"").append(href).append("\">").append(linkText).append("</a>");
        return sb.toString();
    }

    /**
     * Builds a paragraph the same way getLink builds an anchor; the text is inserted as given.
     */
    private String getParagraph(String paragraphId, boolean isHidden, String paragraphText)
    {
        StringBuilder sb = new StringBuilder(512);
        sb.append("<p id=\"").append(paragraphId).append('"');
        if (isHidden)
        {
            sb.append(" hidden");
        }
        sb.append('>').append(paragraphText).append("</p>");
        return sb.toString();
    }

    /**
     * Builds a POST form that looks like a link: one hidden input per map entry, in the map's
     * iteration order, then a submit button with the given CSS class. A null or empty map gives a
     * form with only the button. Keys and values are written without escaping, which is why the
     * Android values are URL-encoded first.
     */
    private String getFormLink(String formName, String formId, String formAction, Map<String, String> inputHiddenParameters,
            String buttonClass, String buttonLabel, boolean isHidden)
    {
        StringBuilder sb = new StringBuilder(512);
        sb.append("<form name=\"").append(formName).append("\" id=\"").append(formId).append("\" ");
        if (isHidden)
        {
            sb.append("hidden ");
        }
        // The hidden attribute goes before method so the opening tag stays well-formed whichever
        // way the flag is set.
        sb.append("method=\"POST\" action=\"").append(formAction).append("\" class=\"slim\">");
        if (null != inputHiddenParameters && !inputHiddenParameters.isEmpty())
        {
            for (Map.Entry<String, String> entry : inputHiddenParameters.entrySet())
            {
                sb.append("<input type=\"hidden\" name=\"").append(entry.getKey()).append("\" value=\"").append(entry.getValue()).append("\">");
            }
        }
        sb.append("<button type=\"submit\" class=\"").append(buttonClass).append("\">").append(buttonLabel).append("</button></form>");
        return sb.toString();
    }

    /**
     * Runs the show-user command for the requesting user to collect its device status, then wraps
     * it in coloured status lines. The text the command prints is discarded; only
     * friendlyDeviceStatus is used. The result starts with a red database-unavailable line, a red
     * line carrying any response body already set, or a green OK line when neither applies,
     * followed by the device status in bold.
     */
    private String getStatusMessageFriendly(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes)
    {
        int rcShowUser = 0;
        // Whatever show-user prints goes into this in-memory buffer and is never read, so it is
        // not sent to standard output.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(); // prevent output to standard stream
        final PrintStream printS = new PrintStream(out);
        StringBuilder friendlyDeviceStatus = new StringBuilder(256);
        // The connection found under the response's key is set aside around the command run and
        // registered again in finally. If it cannot be registered again, it is shut down.
        Connection connectionSaved = null;
        try
        {
            // Uses the response's own connection key when present, otherwise one calculated from
            // the response's user, device, type, action, command, collection and client ids.
            connectionSaved = ConnectionManager.getInstance().getConnection(sRes.action, sRes.userId,
                    null != sRes.connectionKey && !sRes.connectionKey.isEmpty()
                            ? sRes.connectionKey
                            : ConnectionManager.calculateConnectionKey(sRes.userId, sRes.deviceId, sRes.deviceType, sRes.action, sRes.command, sRes.collectionId, sRes.clientId));
            // The command text is User followed by the user id, which is the form show-user
            // expects for a single user.
            final StringBuilder sbCmd = new StringBuilder("User");
            sbCmd.append(" ").append(sReq.userId); // build command string
            // A failure is only logged; rcShowUser stays 0 and the status is built from whatever
            // was gathered.
            rcShowUser = new ShowUser().executeForServlet(sbCmd, sReq.userLocale, printS,
                    friendlyDeviceStatus, true, sReq.format);
        }
        catch (Exception e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "getStatusMessageFriendly", 802, 0, e);
            }
        }
        finally
        {
            // Runs even after an exception, so a saved connection is never left unregistered and
            // still open.
            if (null != connectionSaved && !ConnectionManager.getInstance().registerConnection(connectionSaved))
            {
                connectionSaved.shutdown(true);
            }
        }
        // Separate from friendlyDeviceStatus, which is appended at the end.
        StringBuilder friendlyStatus = new StringBuilder(1024);
        // Return code 12 from show-user is treated the same as the database being down, and both
        // show the same message.
        if (12 == rcShowUser || Constrained.getInstance().isDBDown())
        {
            friendlyStatus.append("<b class=\"");
            friendlyStatus.append("color-red");
            friendlyStatus.append("\">");
            friendlyStatus.append(MsgResource.getDeviceMessage("ESM_WEB_002_TRAVELER_DB_NOT_AVAILABLE", sReq.userLocale));
            friendlyStatus.append("</b>");
            friendlyStatus.append("<br role=\"presentation\"/>");
            friendlyStatus.append("<br role=\"presentation\"/>");
        }
        // A body already present in the response at this point is shown in red as an error line.
        if (null != sRes.body)
        {
            friendlyStatus.append("<b class=\"");
            friendlyStatus.append("color-red");
            friendlyStatus.append("\">");
            friendlyStatus.append(StringUtil.safeGetUTF8String(sRes.body));
            friendlyStatus.append("</b>");
            friendlyStatus.append("<br role=\"presentation\"/>");
            friendlyStatus.append("<br role=\"presentation\"/>");
        }
        // Green OK appears only when neither red line was added.
        if (1 > friendlyStatus.length())
        {
            friendlyStatus.append("<b class=\"");
            friendlyStatus.append("color-green");
            friendlyStatus.append("\">");
            friendlyStatus.append(MsgResource.getDeviceMessage("ESM_WEB_001", sReq.userLocale));
            friendlyStatus.append("</b>");
            friendlyStatus.append("<br role=\"presentation\"/>");
            friendlyStatus.append("<br role=\"presentation\"/>");
        }
        // The device status is always wrapped in bold, even when it is empty.
        friendlyStatus.append("<b>");
        friendlyStatus.append(friendlyDeviceStatus);
        // Only a device status that itself ends with two breaks triggers this; one is cut so the
        // bold block ends with a single break. An empty device status ends the text with <b> and
        // nothing is cut.
        if (friendlyStatus.toString().endsWith("<br role=\"presentation\"/><br role=\"presentation\"/>"))
        {
            // delete to get only one <br role="presentation"/>
            friendlyStatus.setLength(friendlyStatus.length() - "<br role=\"presentation\"/>".length());
        }
        // Closes the bold element opened before the device status.
        friendlyStatus.append("</b>");
        return friendlyStatus.toString();
    }

    /**
     * Shows the Notes ID status and the actions allowed for it. Invalid users get a 400 with a
     * short message. Otherwise the ID profile is read, with read failures treated as having no ID.
     * Status is green with updater and date when an ID exists, green vault text when the vault
     * check returns 0, red when the vault check fails, and red when the feature is off. Links to
     * change the password, upload, or delete (when allowed) follow, depending on whether an ID
     * exists.
     */
    protected void handleGetManageId(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo, boolean bIsValidUser) {
        StringBuilder sb = new StringBuilder();
        ShimmerIdProfileInfo sipi;
        boolean hasID;
        String statusMsg;
        String statusMsgColor;

        protectAgainstXFSAttacks(sRes);

        //  exit early if the user isn't valid
        if (!bIsValidUser) {
            // The early exit writes only the bare message, with no generic page head or foot.
            sb.append(MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale));
            WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
            // The header and the 400 status tell a non-browser caller why there is no page.
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "User is invalid");
            sRes.status = 400;
            return;
        }

        //  does the user have an id file?
        sipi = null;
        try {
            // Any exception leaves sipi null, which later reads as no ID file.
            sipi = ShimmerIdProfileInfo.getInfo(dbInfo);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageId", 893, 0, e);
            }
        }
        // An ID counts as present only when the profile was read and reports a file.
        hasID = (null != sipi) && sipi.hasIdFile();

        //  determine what the status of the ID file is if any
        if (Configuration.NTS_SERVLET_ALLOW_MANAGE_NOTES_ID.getBoolean()) {
            // Updater and last-modified time come from the profile, and the time is formatted as a
            // full date and time in the user's locale.
            if (hasID && (null != sipi)) {
                statusMsg = MsgResource.getDeviceMessage("ESM_WEB_031", sReq.userLocale, sipi.getUpdatedBy(), DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(sipi.getLastModified())));
                statusMsgColor = "color-green";
            } else {
                // Without an ID file, a vault status of 0 still gives a green status with the
                // vault message; any other status is red.
                int status = Dispatch.getNativeAccess().isUserVaultedUser(dbInfo);
                if (0 == status) {
                    statusMsg = MsgResource.getDeviceMessage("ESM_WEB_031_V", sReq.userLocale);
                    statusMsgColor = "color-green";
                } else {
                    statusMsg = MsgResource.getDeviceMessage("ESM_WEB_032", sReq.userLocale);
                    statusMsgColor = "color-red";
                }
            }
        } else {
            // With the feature off, the page still loads and shows only the red disabled status,
            // with no actions.
            statusMsg = MsgResource.getDeviceMessage("ESM_WEB_036", sReq.userLocale);
            statusMsgColor = "color-red";
        }

        //  build message
        appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT", sReq.userLocale), "");
        // The user id shown is normalized, and, unlike the home page, it is never masked here.
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_FOR_USER", sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)), MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_DESCRIPTION", sReq.userLocale)));
        sb.append("<hr/>");
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS", sReq.userLocale), statusMsgColor, statusMsg));
        // Action links are offered only with the feature on, matching the gate handleManageId
        // applies before any of them can run.
        if (Configuration.NTS_SERVLET_ALLOW_MANAGE_NOTES_ID.getBoolean()) {
            final String safeRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
            // With an ID present, password change and re-upload are offered, and delete only when
            // deleting ID files is allowed.
            if (hasID) {
                //  an id file exists
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_030_ACTION", safeRequestURI, "setIdPassword", MsgResource.getDeviceMessage("ESM_WEB_STR_CHANGE_THE_NOTES_ID_PASSWORD", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_CHANGE_PASSWORD_DESCRIPTION", sReq.userLocale)));
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_030_ACTION", safeRequestURI, "setIdFile", MsgResource.getDeviceMessage("ESM_WEB_STR_UPLOAD_THE_NOTES_ID", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_UPLOAD_DESCRIPTION", sReq.userLocale)));
                if (Configuration.NTS_SERVLET_ALLOW_DELETE_IDFILE.getBoolean()) {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_030_ACTION", safeRequestURI, "deleteIdFile", MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_THE_NOTES_ID", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_THE_NOTES_ID_DESCRIPTION", sReq.userLocale)));
                }
            } else {
                //  no id file
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_030_ACTION", safeRequestURI, "setIdFile", MsgResource.getDeviceMessage("ESM_WEB_STR_UPLOAD_THE_NOTES_ID", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_UPLOAD_DESCRIPTION", sReq.userLocale)));
            }
        }
        // getManageId becomes the footer's refresh action, so refreshing reloads this page.
        appendGenericPost(sb, sReq, "getManageId");
        WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
        // Guards against a bodiless 200 in the same way as the home page.
        checkForMissingBody(sReq, sRes);
    }

    /**
     * Carries out one of three Notes ID actions, chosen by sReq.requestAction: 524288 upload,
     * 1048576 password change and 2097152 delete, as the page titles below show. It first checks
     * the feature and action gate, then requires SSL when configured, then writes the page head.
     * If a command was submitted, it validates the form, runs the action through the native access
     * layer and shows the outcome. Finally it shows the form for the action again, except after a
     * successful delete.
     */
    protected void handleManageId(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) {
        StringBuilder sb = new StringBuilder(2048);
        Status domStatus = new Status();

        protectAgainstXFSAttacks(sRes);

        //  is this feature enabled?
        if (!Configuration.NTS_SERVLET_ALLOW_MANAGE_NOTES_ID.getBoolean()
                || !((524288L == sReq.requestAction) || (1048576L == sReq.requestAction) || (2097152L == sReq.requestAction))
                || ((2097152L == sReq.requestAction) && !Configuration.NTS_SERVLET_ALLOW_DELETE_IDFILE.getBoolean())) { //  explicit check for action + ENV
            // Reached when the feature is off, the action is none of the three codes, or the
            // action is delete while deleting ID files is not allowed; the reply is a bare 400.
            sb.append(MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale));
            WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "encryption disabled, unknown action, or delete ID when prohibited");
            sRes.status = 400;
            return;
        }

        //  are we using ssl?
        if (!sReq.isSecure && Configuration.NTS_ENCRYPTION_REQUIRES_SSL.getBoolean()) {
            // With SSL required and a plain HTTP request, the page explains the rule and returns
            // 403 before any form or password is shown.
            appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_SSL_REQUIRED", sReq.userLocale), "");
            sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_035_SSL_REQUIRED", MsgResource.getDeviceMessage("ESM_WEB_STR_SSL_REQUIRED", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_SSL_IS_REQUIRED_FOR_NOTES_ID_MANAGEMENT_OPERATIONS", sReq.userLocale)));
            appendGenericPost(sb, sReq, "getManageId");
            WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "SSL required");
            sRes.status = 403;
            return;
        }

        //  build header
        if (524288L == sReq.requestAction) {
            // The page title names the action; none of the three codes misses a title because the
            // gate above already rejected other codes.
            appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_UPLOAD_THE_NOTES_ID", sReq.userLocale), "");
        } else if (1048576L == sReq.requestAction) {
            appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_CHANGE_THE_NOTES_ID_PASSWORD", sReq.userLocale), "");
        } else if (2097152L == sReq.requestAction) {
            appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT_DELETE_THE_NOTES_ID", sReq.userLocale), "");
        }

        //  is this a post?
        domStatus.setType((short) (1));
        // Type 1 was set just before this as the starting status; the outcome check treats type 1
        // as success. A non-empty command means the form was submitted; otherwise only the empty
        // form is shown. Validation shows only the first failure: an upload needs a file name, a
        // non-empty body and a password, and a password change needs all three passwords with the
        // two new ones equal.
        if ((null != sReq.command) && !sReq.command.isEmpty()) {
            //  validate the submitted form values
            if (((sReq.requestAction == 524288L) && ((null == sReq.fileName) || sReq.fileName.isEmpty() || (null == sReq.body) || (1 > sReq.body.length)))) {
                //  no file
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_NO_FILE", sReq.userLocale)));
            } else if (((sReq.requestAction == 524288L) && ((null == sReq.password) || (1 > sReq.password.length())))) {
                //  no password
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_NO_PWD", sReq.userLocale)));
            } else if (((sReq.requestAction == 1048576L) && ((null == sReq.passwordNew1) || (1 > sReq.passwordNew1.length()) || (null == sReq.passwordNew2) || (1 > sReq.passwordNew2.length()) || (null == sReq.passwordOld) || (1 > sReq.passwordOld.length())))) {
                //  some form value is missing
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_NO_PWD", sReq.userLocale)));
            } else if (((sReq.requestAction == 1048576L) && (!sReq.passwordNew1.equals(sReq.passwordNew2)))) {
                //  new passwords don't match
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_PWD_NOT_MATCH", sReq.userLocale)));
            } else {
                //  perform the requested operation
                if (524288L == sReq.requestAction) {
                    domStatus = Dispatch.getNativeAccess().attachIdFile(dbInfo, sReq.body, sReq.password);
                } else if (1048576L == sReq.requestAction) {
                    domStatus = Dispatch.getNativeAccess().setIdFilePassword(dbInfo, sReq.passwordOld, sReq.passwordNew1);
                } else if (2097152L == sReq.requestAction) {
                    domStatus = Dispatch.getNativeAccess().deleteShimmerProfile(dbInfo);
                }

                //  what was the outcome?
                if (((short) 1) == domStatus.getType()) {
                    // Only a status of type 1 counts as success. Any other status is reported by
                    // error code: 8 gives the invalid-password message, 33 the no-ID-in-database
                    // message, and everything else the unknown-error message with the code in hex,
                    // so 26 appears as 1a.
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-green", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_OK", sReq.userLocale)));
                } else if (((short) 8) == domStatus.getErrorCode()) {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_PWD_INVALID", sReq.userLocale)));
                } else if (((short) 33) == domStatus.getErrorCode()) {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_NO_ID_IN_DB", sReq.userLocale)));
                } else {
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), "color-red", MsgResource.getDeviceMessage("ESM_WEB_033_RESPONSE_UNKNOWN_ERROR", sReq.userLocale, Integer.toHexString(domStatus.getErrorCode()), domStatus.getErrorDesc())));
                }
            }
            // A separator follows every submitted-command response, whatever the outcome.
            sb.append("<hr/>");
        }

        //  show the form for the requested action
        String safeRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
        // The form is shown again after a submission, so a failed upload or password change can be
        // retried on the same page.
        if (524288L == sReq.requestAction) {
            sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_033_UPLOAD", MsgResource.getDeviceMessage("ESM_WEB_STR_UPLOAD_THE_NOTES_ID_FOR_USER", sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)), safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_FILE", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_PASSWORD", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_UPLOAD_THE_NOTES_ID", sReq.userLocale)));
        } else if (1048576L == sReq.requestAction) {
            sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_033_PASSWORD", MsgResource.getDeviceMessage("ESM_WEB_STR_CHANGE_THE_NOTES_ID_PASSWORD_FOR_USER", sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)), safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_OLD_PASSWORD", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_NEW_PASSWORD", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_NEW_PASSWORD_CONFIRMATION", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_CHANGE_THE_NOTES_ID_PASSWORD", sReq.userLocale)));
        } else if (2097152L == sReq.requestAction) {
            // After a successful delete, no delete form is offered again, and the separator just
            // written is removed instead.
            if ((null != sReq.command) && !sReq.command.isEmpty() && ((short) 1 == domStatus.getType())) {
                // Cuts exactly "<hr/>", which is 5 characters, and only when the page is longer
                // than that.
                sb.setLength((5 < sb.length()) ? (sb.length() - 5) : (sb.length())); //  remove the trailing <hr/>
            } else {
                // The delete form carries a bold warning text ahead of the form target and button
                // label.
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_033_DELETE", MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_THE_NOTES_ID_FOR_USER", sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)), "<b>" + MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_THE_NOTES_ID_WARNING_DESCRIPTION", sReq.userLocale) + "</b>", safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_THE_NOTES_ID", sReq.userLocale)));
            }
        }

        //  build post
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_033_POST", MsgResource.getDeviceMessage("ESM_WEB_STR_LAST_UPDATED_WITH_DATE", sReq.userLocale, DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date())), getFooterServerInfo(true, sReq, true, true, true), safeRequestURI, Actions.getActionsString(sReq.requestAction), MsgResource.getDeviceMessage("ESM_WEB_STR_REFRESH", sReq.userLocale), safeRequestURI, "getManageId", MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_ID_MANAGEMENT", sReq.userLocale), safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale)));
        WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
        checkForMissingBody(sReq, sRes);
    }

    /**
     * Handle the "getReportProblem" command.
     * <p>
     * Displays an HTML page that provides a form to submit a report of a problem. The user provides a description,
     * and selects an optional extra file for upload.
     * </p>
     * <p>
     * When the page is submitted to the servlet, the user's description will be written to a file called tpr.txt
     * (or user_entered_text_tpr.txt if the extra file is itself named tpr.txt), and the additional data file will be
     * named based on the real filename provided, just without any path data. Both files will be stored in a zip file,
     * which is then uploaded. The uploaded zip file will be named based on the current date and time, using the tpr_
     * prefix and the .zip extension.
     * </p>
     * <p>
     * This request can be disabled by a server property.
     * </p>
     *
     * @param sReq the servlet request object, which has already been deserialized
     * @param sRes the servlet response object, which will be serialized to the response
     */
    protected void handleGetReportProblem(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) {
        // Builds the whole page in one buffer, whether or not an upload ran.
        final StringBuilder sb = new StringBuilder(2048);

        //protect against clickjacking
        protectAgainstXFSAttacks(sRes);

        //Report a Problem can be disabled by server property
        if (!Configuration.NTS_SERVLET_ALLOW_REPORT_PROBLEM.getBoolean()) {
            // When reports are disabled, the reply is a bare 400 message with no page head, like
            // the other disabled features.
            sb.append(MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale));
            WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "getReportProblem is disabled");
            sRes.status = 400;
            return;
        }

        //this page uses the standard generic page
        appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_REPORT_A_PROBLEM", sReq.userLocale), "");

        //check for upload command
        if ("upload".equals(sReq.command)) {    //$NON-NLS-1$
            // The allowed-file pattern comes from configuration through the pattern cache. An
            // upload runs if there is problem text, or a file name with a non-empty body. A named
            // file is checked only when a pattern exists and is not ".*", and find() means a
            // partial match is enough. For example, a pattern of \.log$ lets a.log through. A
            // rejected name shows a red message, and nothing is uploaded.
            final Pattern reportProblemFileAllowedPattern = ConfigurationPatternCache.getInstance().getPattern(
                    Configuration.NTS_REPORT_PROBLEM_FILES_ALLOWED_REGEX, true);

            //upload command will have a general description and name of a file added in an optional input,
            //this server will move the content to a new zip file named based on the current time
            //and then process that zip file for upload.
            //so if either exists, do the upload processing
            if (((null != sReq.problemText) && !sReq.problemText.isEmpty()) ||
                    (((null != sReq.fileName) && !sReq.fileName.isEmpty()) && (null != sReq.body) && (1 <= sReq.body.length))) {

                //if the fileName is present, and there is an allowed filename pattern, then check the filename against the pattern before doing the upload
                if ((null != sReq.fileName) && !sReq.fileName.isEmpty() &&
                        (null != reportProblemFileAllowedPattern) && //file allowed pattern was found
                        !".*".equals(reportProblemFileAllowedPattern.pattern()) &&//and not the default pattern to allow all files //$NON-NLS-1$
                        !reportProblemFileAllowedPattern.matcher(sReq.fileName).find()) {
                    //given filename is not allowed by server property

                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_037_RESPONSE", //$NON-NLS-1$
                            MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS_OF_REPORTING_THE_PROBLEM", sReq.userLocale), //$NON-NLS-1$
                            "color-red", //$NON-NLS-1$
                            MsgResource.getDeviceMessage("ESM_WEB_048_FILE_NAME_NOT_ALLOWED", sReq.userLocale, sReq.fileName))); //$NON-NLS-1$

                } else {
                    //given filename is allowed

                    try {
                        //adjust the optional filename down to just the filename, with illegal characters removed
                        //	from "\\\\c:\\path\\to\\folder/file.txt" to "file.txt"
                        String _fileName = sReq.fileName;
                        // Keeps only the part after the last backslash and then after the last
                        // slash. For example, C:\dir\sub/file.txt becomes sub/file.txt and then
                        // file.txt, before illegal characters are removed.
                        if (null != _fileName) {
                            final int indexBackSlashWin = _fileName.lastIndexOf('\\'); //got rid of anything to the left of \
                            if (-1 < indexBackSlashWin) {
                                _fileName = _fileName.substring(indexBackSlashWin + 1);
                            }
                            final int indexBackSlashLinux = _fileName.lastIndexOf('/'); //got rid of anything to the left of /
                            if (-1 < indexBackSlashLinux) {
                                _fileName = _fileName.substring(indexBackSlashLinux + 1);
                            }
                            _fileName = FileUtils.removeIllegalChars(_fileName);
                        }

                        //write the zip file to memory
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The zip is built entirely in memory and becomes the body that gets
                        // uploaded.
                        ZipOutputStream zout = new ZipOutputStream(new BufferedOutputStream(baos));

                        //write problem text to file in zip if it was given
                        if ((null != sReq.problemText) && !sReq.problemText.isEmpty()) {
                            // The text entry is tpr.txt, or user_entered_text_tpr.txt when the
                            // uploaded file is itself named tpr.txt in any case, so the two
                            // entries never share a name.
                            ZipEntry entry = new ZipEntry(("tpr.txt".equalsIgnoreCase(_fileName)) ? //$NON-NLS-1$
                                    "user_entered_text_tpr.txt" : "tpr.txt"); //$NON-NLS-1$ //$NON-NLS-2$
                            entry.setTime(System.currentTimeMillis());
                            zout.putNextEntry(entry);

                            // UTF-8 is tried first. If that throws, the error is logged and the
                            // platform default encoding is used, so the text is still stored.
                            try {
                                //force UTF-8
                                zout.write(sReq.problemText.getBytes("UTF-8")); //$NON-NLS-1$
                            } catch (Exception e) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetReportProblem", 1297, 0, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                }
                                // Writes the same text with the platform's default charset.
                                zout.write(sReq.problemText.getBytes());
                            }

                            // The entry is closed before the next one opens, which a
                            // ZipOutputStream requires.
                            zout.closeEntry();
                        }

                        //write the data body to file in zip if it was given, with optional filename
                        if ((null != sReq.body) && (0 < sReq.body.length) && (null != _fileName) && !_fileName.isEmpty()) {
                            // The file goes in only with a non-empty body and a name that survived
                            // cleanup. A name cleaned down to empty drops the file while the text
                            // still goes in, and with no text either the zip has no entries.
                            ZipEntry entry = new ZipEntry(_fileName);
                            entry.setTime(System.currentTimeMillis());
                            zout.putNextEntry(entry);
                            zout.write(sReq.body);
                            zout.closeEntry();
                        }

                        //finish up
                        zout.finish();
                        // Finishing and closing before toByteArray pushes the zip's final data
                        // through the buffered stream, so the byte array holds the complete
                        // archive.
                        zout.flush();
                        zout.close();

                        //we now have a zip file ready to upload
                        //so put the byte array in the original request body
                        sReq.body = baos.toByteArray();
                        // The request object itself becomes the upload. Its body is now the zip,
                        // and the start/end markers and the new file name set here are what
                        // WorkManager.handleUpload reads from it.
                        sReq.startByte = "0"; //$NON-NLS-1$
                        sReq.end = "1"; //$NON-NLS-1$

                        //come up with a file name
                        synchronized (dateFormatTPR) {
                            // The shared SimpleDateFormat is locked because instances of that
                            // class are not safe for concurrent use. The file name is tpr_
                            // followed by fourteen digits from year to second, then .zip.
                            dateFormatTPR.format(new Date());
                            // Only this second call's result is used for the file name.
                            sReq.fileName = "tpr_" + dateFormatTPR.format(new Date()) + ".zip"; //$NON-NLS-1$ //$NON-NLS-2$
                        }

                        //call upload command
                        WorkManager.handleUpload(sReq, sRes);

                        // The success text names the zip. In the high-availability setup it also
                        // names the local server that holds the file.
                        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_037_RESPONSE", //$NON-NLS-1$
                                MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS_OF_REPORTING_THE_PROBLEM", sReq.userLocale), //$NON-NLS-1$
                                "color-green", //$NON-NLS-1$
                                HADRUtil.isHADR() ?
                                        MsgResource.getDeviceMessage("ESM_WEB_037_RESPONSE_OK_REMOTE", sReq.userLocale, sReq.fileName, TravelerServerInfo.getLocalServerInfo().getName()) : //$NON-NLS-1$
                                        MsgResource.getDeviceMessage("ESM_WEB_037_RESPONSE_OK", sReq.userLocale, sReq.fileName))); //$NON-NLS-1$
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetReportProblem", 1338, 0, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        }

                        // Any failure while zipping or uploading shows the exception's message in
                        // red. The finally block still sets status 200, so the page renders
                        // normally.
                        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_037_RESPONSE", //$NON-NLS-1$
                                MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS_OF_REPORTING_THE_PROBLEM", sReq.userLocale), //$NON-NLS-1$
                                "color-red", //$NON-NLS-1$
                                MsgResource.getDeviceMessage("ESM_WEB_037_RESPONSE_UNKNOWN_ERROR", sReq.userLocale, e.getMessage()))); //$NON-NLS-1$
                    } finally {
                        //the page is always returned with an OK status
                        sRes.status = 200;
                    }
                }
            } else {
                //missing data for upload: file name, file body, or problem text

                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_037_RESPONSE", //$NON-NLS-1$
                        MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS_OF_REPORTING_THE_PROBLEM", sReq.userLocale), //$NON-NLS-1$
                        "color-red", //$NON-NLS-1$
                        MsgResource.getDeviceMessage("ESM_WEB_037_RESPONSE_MISSING_DATA", sReq.userLocale))); //$NON-NLS-1$
            }

            // Follows any upload response, whether it succeeded, failed or lacked data.
            sb.append("<hr/>"); //$NON-NLS-1$
        }

        //display the input fields that are submittable
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_037_INPUTS",//$NON-NLS-1$
                MsgResource.getDeviceMessage("ESM_WEB_STR_REPORT_A_PROBLEM_FOR_USER", sReq.userLocale, //$NON-NLS-1$
                        StringUtil.normalizeCanonicalAddress(sReq.userId)),
                "upload", //$NON-NLS-1$
                getSafeRequestURI(sReq, sReq.requestURI),
                MsgResource.getDeviceMessage("ESM_WEB_STR_DESCRIPTION_OF_THE_PROBLEM", sReq.userLocale), //$NON-NLS-1$
                MsgResource.getDeviceMessage("ESM_WEB_STR_OPTIONAL_FILE", sReq.userLocale), //$NON-NLS-1$
                MsgResource.getDeviceMessage("ESM_WEB_STR_REPORT", sReq.userLocale)));//$NON-NLS-1$

        //use the standard generic page
        appendGenericPost(sb, sReq, "getReportProblem"); //$NON-NLS-1$

        //set the response body
        WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$

        checkForMissingBody(sReq, sRes);
    }

    /**
     * Get the client configuration file, include inserting the user information, for the given device type
     *
     * @param devType the device type to get the configuration for
     * @param sReq the servlet request object, which has already been deserialized
     * @param dbInfo information about the requested database
     * @param bAddASCookieEnablementDict if true, then allow enablement Apple ActiveSync cookies, if this config is for an Apple device and it does not yet have an apple active sync cookie enablement dict
     * @return the client configuration file as a complete string, or null if the device type is unknown or the file could not be read
     */
    private String getClientConfigFile(DeviceType devType, NTSServletRequestSerializable sReq, DominoDBInfo dbInfo, boolean bAddASCookieEnablementDict) {
        // Collects the template file's lines before the placeholders are replaced.
        final StringBuilder sbFileContents = new StringBuilder(2048);
        String line = null;
        BufferedReader in = null;
        String inputFileName = null;
        //base the file name used off of the device type
        if (devType.isAppleActiveSyncDevice()) {
            // Only Apple ActiveSync types have a template, client/Apple.xml under the data
            // configuration folder; every other type returns null.
            inputFileName = (new StringBuilder()).append(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString()).append("/").append("client/Apple.xml").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "getClientConfigFile", 1399, 0, "Unknown device type: " + devType); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }

            // Callers treat null as an unknown device type.
            return null;
        }

        //read the file and process ILNT_ replacements
        try {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "getClientConfigFile", 1406, 0, "getting client configuration file data from file: " + inputFileName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
            //read the whole file into one variable
            in = new BufferedReader(new InputStreamReader(new FileInputStream(inputFileName), "UTF-8")); //$NON-NLS-1$
            // Reads as UTF-8 and joins the lines with ISyncConstants.LS, so the file's own line
            // endings are normalized.
            while ((line = in.readLine()) != null) {
                sbFileContents.append(line);
                sbFileContents.append(ISyncConstants.LS);
            }

            //********Collect the data needed to populate ILNT variables********
            //Get the Log On Name to use for the configuration
            String logonName = WorkManager.getLogonNameForClientConfig(sReq, dbInfo, true);

            //Get the Address to use for the configuration
            String mailAddress = WorkManager.getMailAddressForClientConfig(sReq, dbInfo, true);

            // The host, port and protocol values start from the request itself: a secure request
            // fills only the HTTPS port and protocol <true/>, and a plain one only the HTTP port
            // and <false/>. Default ports give an empty port string. For example, a secure request
            // on port 8443 gives :8443 for HTTPS and an empty HTTP port.
            String data = sbFileContents.toString();

            //Default the submitted data
            //basePortHTTP
            String subStrPortHTTP = (sReq.isSecure) ? "" : //$NON-NLS-1$
                    (80 == sReq.hostPort) ? "" : //$NON-NLS-1$
                            ":" + sReq.hostPort; //$NON-NLS-1$

            //basePortHTTPS
            String subStrPortHTTPS = (sReq.isSecure) ?
                    ((443 == sReq.hostPort) ? "" : //$NON-NLS-1$
                            ":" + sReq.hostPort) : //$NON-NLS-1$
                    ""; //$NON-NLS-1$

            //baseHostName
            String subStrHostName = sReq.hostName;

            //baseHostPath
            String subStrHostPath = sReq.hostPath;

            //baseHostProtocol
            String subStrHostProtocol = (sReq.isSecure) ? "<true/>" : "<false/>"; //$NON-NLS-1$ //$NON-NLS-2$

            //Override the request data with the External URL if it exists
            String externalURL = DominoConfig.getExternalURL(sReq);

            // A configured external URL overrides every request-derived host value, because
            // devices have to reach the server by that address.
            if ((null != externalURL) && !externalURL.isEmpty()) {
                try {
                    // A malformed URL throws before anything is reassigned, so the request-derived
                    // values survive untouched.
                    URL externalServerURL = new URL(externalURL);

                    // The host and path replace the request's host and path.
                    subStrHostName = externalServerURL.getHost();
                    subStrHostPath = externalServerURL.getPath();

                    // An http URL sets protocol <false/> and only the HTTP port. Any other scheme
                    // is treated as https, with protocol <true/> and only the HTTPS port. A URL
                    // without an explicit port (getPort returns -1) leaves the port empty.
                    if ("http".equalsIgnoreCase(externalServerURL.getProtocol())) { //$NON-NLS-1$
                        subStrHostProtocol = "<false/>"; //$NON-NLS-1$
                        subStrPortHTTP = (-1 == externalServerURL.getPort()) ? "" : //$NON-NLS-1$
                                ":" + externalServerURL.getPort(); //$NON-NLS-1$
                        subStrPortHTTPS = ""; //$NON-NLS-1$
                    } else { //assume https
                        subStrHostProtocol = "<true/>"; //$NON-NLS-1$
                        subStrPortHTTP = ""; //$NON-NLS-1$
                        subStrPortHTTPS = (-1 == externalServerURL.getPort()) ? "" : //$NON-NLS-1$
                                ":" + externalServerURL.getPort(); //$NON-NLS-1$
                    }
                } catch (MalformedURLException ex) {
                    //check for when the external URL is malformed
                    //in this situation just use the request data, no sub-string values have been updated
                    if (XLog.isLoggable(XLog.FINEST)) {
                        // The request-derived settings are kept.
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "getClientConfigFile", 1460, 0, "External Server URL (" + externalURL + ") is malformed, so the request settings will be used instead", ex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                    }
                }
            }

            //********Add Apple ActiveSync cookie enablement dict if necessary********
            if (Configuration.NTS_CLIENT_CONFIG_INCLUDE_APPLE_COOKIE_DICT.getBoolean() && //check if enabled by server property
                    devType.isAppleActiveSyncDevice() &&  //only for Apple AS
                    bAddASCookieEnablementDict) {
                //check if there already is a EnableCookies cookie enablement dict in this profile by looking for the PayloadIdentifier value, case-insensitive
                //the data is lower cased so that a simple String.contains can be used
                String lcData = data.toLowerCase(Locale.ENGLISH);
                // The cookie block is added only when the server setting is on, the device is
                // Apple ActiveSync and the caller asked for it. It is skipped if the profile
                // already holds the managed cookie payload identifier, compared in lower case.
                if (!lcData.contains("com.apple.defaults.managed.easenablecookies")) { //cookie enablement is not already in the configuration //$NON-NLS-1$
                    //what we are looking for is the last </array> in the file (the closing PayloadContent section of the main profile plist),
                    //and the closing </dict> before that, after which the new dict can be inserted.
                    //this is a simple text search, trusting that the profile file keeps the expected layout

                    int lastIndexArray = lcData.lastIndexOf("</array>"); //$NON-NLS-1$
                    // The new dict belongs inside the main payload array, just after the last
                    // </dict> that comes before the last </array>. Either tag missing means the
                    // profile is left as it is.
                    if (-1 != lastIndexArray) {
                        // Positions found in the lower-cased copy are applied to the original
                        // text, on the assumption that the two strings have the same length.
                        int lastIndexDict = lcData.lastIndexOf("</dict>", lastIndexArray); //$NON-NLS-1$
                        if (-1 != lastIndexDict) {
                            //we have found the point in the main plist where adding the dict will allow correct XML

                            final StringBuilder sbCookieDict = new StringBuilder(1024);
                            // The inserted dict is fixed text, indented with tabs to sit inside
                            // the profile's payload array.
                            sbCookieDict.append("\t\t\t<dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadDescription</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<string>Enables cookies for EAS. NOTE: Requires reboot.</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadDisplayName</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<string>EAS Enable Cookies</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadIdentifier</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<string>com.apple.defaults.managed.easenablecookies</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadOrganization</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<string>Apple, Inc</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadType</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<string>com.apple.defaults.managed</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadUUID</key>\n"); //$NON-NLS-1$
                            // The UUID carries the host, port and user placeholders, so the
                            // substitution below gives each host, port and user its own
                            // identifier.
                            sbCookieDict.append("\t\t\t\t<string>7778CB79-7629-4A4C-8F7C-B341B5C9B73C-ILNT_HostNameILNT_HostPortHTTPILNT_HostPortHTTPS-ILNT_User</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadVersion</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<integer>1</integer>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<key>PayloadContent</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t<array>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t<dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t<key>DefaultsDomainName</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t<string>com.apple.DataAccess.BehaviorOptions</string>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t<key>DefaultsData</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t<dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t\t<key>BehaviorOptions</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t\t<dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t\t\t<key>EnableCookies</key>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t\t\t<true/>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t\t</dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t\t</dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t\t</dict>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t\t</array>\n"); //$NON-NLS-1$
                            sbCookieDict.append("\t\t\t</dict>"); //$NON-NLS-1$

                            // Only logging; the insertion follows.
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "getClientConfigFile", 1544, 0, "Apple device that may have HTTP cookie support disabled has been detected (User-Agent: " + sReq.userAgent + "), so the profile will be modified to enable the HTTP cookie support."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                            }

                            //insert the dict after the lastIndexDict + 7 ("</dict>".length()) and before the rest of the string after that
                            data = data.substring(0, lastIndexDict) + "</dict>\n\n" + sbCookieDict.toString() + data.substring(lastIndexDict + 7); //$NON-NLS-1$

                            //suggest a reboot, only if it is not already suggested in the profile
                            if (!lcData.contains("<key>payloadrebootsuggested</key>")) { //$NON-NLS-1$
                                // The reboot flag goes right after the last Configuration string.
                                // It is searched in a freshly lower-cased copy because the text
                                // changed with the insertion, and it is added only when the
                                // original profile had no reboot-suggested key.
                                final String configurationString = "<string>Configuration</string>"; //$NON-NLS-1$
                                final String lcConfigurationString = configurationString.toLowerCase(Locale.ENGLISH);

                                //search the modified data case-insensitively
                                final String lcData2 = data.toLowerCase(Locale.ENGLISH);

                                // The match is case-insensitive, but the original text, with its
                                // own casing, is what gets spliced.
                                final int lastIndexConfiguration = lcData2.lastIndexOf(lcConfigurationString);
                                // Without a Configuration string, no reboot flag is added.
                                if (-1 != lastIndexConfiguration) {
                                    //put the PayloadRebootSuggested after the string
                                    data = data.substring(0, lastIndexConfiguration + configurationString.length())
                                            + "\n\n\t\t<key>PayloadRebootSuggested</key>\n\t\t<true/>" //$NON-NLS-1$
                                            + data.substring(lastIndexConfiguration + configurationString.length());
                                }
                            }
                        }
                    }
                }
            }

            //********Substitute the data************
            //Substitute the User Address into the data
            data = data.replaceAll("ILNT_Address", StringUtil.literalizeRegEx(StringEscapeUtils.escapeXml(mailAddress))); //$NON-NLS-1$

            //Substitute the base host name into the data
            data = data.replaceAll("ILNT_HostName", StringUtil.literalizeRegEx(StringEscapeUtils.escapeXml(subStrHostName))); //$NON-NLS-1$

            //Substitute the HTTPS port into the data
            data = data.replaceAll("ILNT_HostPortHTTPS", subStrPortHTTPS);//$NON-NLS-1$

            //Substitute the HTTP port into the data
            data = data.replaceAll("ILNT_HostPortHTTP", subStrPortHTTP);//$NON-NLS-1$

            //Substitute the base path name into the data
            data = data.replaceAll("ILNT_HostPath", StringUtil.literalizeRegEx(StringEscapeUtils.escapeXml(subStrHostPath))); //$NON-NLS-1$

            //Substitute the use of HTTPS into the data
            data = data.replaceAll("ILNT_HostProtocol", subStrHostProtocol);//$NON-NLS-1$

            //Substitute the logon name into the data
            data = data.replaceAll("ILNT_User", StringUtil.literalizeRegEx(StringEscapeUtils.escapeXml(logonName)));//$NON-NLS-1$
            // By now every placeholder has been replaced. Address, host, path and user are escaped
            // for XML and literalized so that regex replacement syntax in them is taken as plain
            // text. The HTTPS port placeholder is replaced before the HTTP one because
            // ILNT_HostPortHTTP is a prefix of ILNT_HostPortHTTPS; in the other order a stray S
            // would be left behind.
            return data;
        } catch (Exception ex) {
            // Any read or processing error, including a missing file, is logged and reported to
            // the caller as null.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "getClientConfigFile", 1596, 0, "Error reading file " + inputFileName, ex);//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }

            // handleGetClientConfigFile reports null as an unknown device type and shows the form
            // again.
            return null;
        } finally {
            // The reader is closed on every path, and an error while closing is ignored.
            try {
                if (null != in) {
                    in.close();
                }
            } catch (IOException ioex) {
            }
        }
    }

    /**
     * Protected method to return a configuration file, or a web form to generate one.
     */
    protected void handleGetClientConfigFile(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) {
        // The log entry unescapes HTML in the user, command user and address values so they appear
        // as typed.
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1623, 0,
                               "DeviceType=" + sReq.deviceType, "CmdDeviceType=" + sReq.cmdDeviceType, "User=" + StringEscapeUtils.unescapeHtml(sReq.user), "UserID=" + sReq.userId,
                               "CmdUserID=" + StringEscapeUtils.unescapeHtml(sReq.cmdUserId), "Address=" + StringEscapeUtils.unescapeHtml(sReq.address));
        // Set before either the disabled replies or the profile page.
        protectAgainstXFSAttacks(sRes);
        
        // Determine which device type the configuration file will be built for...
        DeviceType devType;
        // The command's device type is used only when it is specific and its generic type differs
        // from the request's; otherwise the requesting device's own type wins. For example, a
        // browser posting deviceType 400 from a different device family gets a profile for type
        // 400.
        if ((0 != sReq.cmdDeviceType.getSpecificDeviceType())&&(sReq.deviceType.getGenericDeviceType() != sReq.cmdDeviceType.getGenericDeviceType()))
            devType = sReq.cmdDeviceType;
        else devType = sReq.deviceType;
        
        // The page buffer is used only when no profile file is sent back.
        StringBuilder sbWebPage = new StringBuilder(2048);

        // Build a web page so that a configuration file can be generated...
        if (!Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL.getBoolean()) {
            // With client install disabled, the reply is a bare 400 message.
            sbWebPage.append(MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale));
            WorkManager.getBytesSafe(sRes, sbWebPage.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "getClientConfigFile is disabled"); 
            sRes.status = 400;
        }
        else if ((!Configuration.NTS_USER_AGENT_ALLOWED_APPLE.getBoolean())||(!Gatekeeper.CLIENT_INSTALL_APPLE_PROFILE_FROM_TRAVELER_SERVER.isFeatureEnabled(sReq.userId))) {
            // Also a 400 when Apple user agents are not allowed or the profile feature is off for
            // this user, the same two conditions buildClientInstallLinks checks before it offers
            // the form.
            sbWebPage.append(MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale));
            WorkManager.getBytesSafe(sRes, sbWebPage.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "getClientConfigFile is disabled"); 
            sRes.status = 400;
        }
        else {
            // From here the generate-profile page is built; it is sent only if no file ends up
            // being returned.
            appendGenericPre(sbWebPage, sReq, MsgResource.getDeviceMessage("ESM_WEB_038_GENERATE_APPLE_PROFILE", sReq.userLocale), "");

            // The heading names the normalized requesting user, not the logon name typed into the
            // form.
            sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_USER",
                    MsgResource.getDeviceMessage("ESM_WEB_038_GENERATE_APPLE_PROFILE_FOR_USER", sReq.userLocale,
                            StringUtil.normalizeCanonicalAddress(sReq.userId))));
            
            // A parameter error changes both the form target and the hidden device type below.
            boolean bParameterError = false;

            // If present, validate the request...
            String configFileData = null;
            // Only a submitted generate command is validated; a plain visit goes straight to the
            // form.
            if ("getClientConfigFile".equals(sReq.command)) {
                // A request with no specific device type, no command user id or no address is
                // rejected with the missing-data message.
                if ((0 == devType.getSpecificDeviceType())||(null == sReq.cmdUserId)||(1 > sReq.cmdUserId.length())||
                    (null == sReq.address)||(1 > sReq.address.length())) {
                    // There was a problem with the parameters
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1671, 0, "One of the parameters is missing: DeviceType=" + sReq.deviceType + ", CmdDeviceType=" + sReq.cmdDeviceType + ", CmdUserID=" + StringEscapeUtils.unescapeHtml(sReq.cmdUserId) + ", and Address=" + StringEscapeUtils.unescapeHtml(sReq.address));
                    sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_RESPONSE", "color-red",
                            MsgResource.getDeviceMessage("ESM_WEB_038_RESPONSE_MISSING_DATA", sReq.userLocale)));
                    
                    // The form after this error posts with the action in the query string and
                    // device type 400.
                    bParameterError = true;
                }
                else if ((devType.isAppleActiveSyncDevice())&&
                         (devType.getSpecificDeviceType() != 400)&&(devType.getSpecificDeviceType() <= 415)&&
                         (null != WorkManager.getLogonNameForClientConfig(sReq, dbInfo, true))&&(WorkManager.getLogonNameForClientConfig(sReq, dbInfo, true).contains("/"))) {
                    // Apple has a known issue with user id's containing a forward slash ('/')
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1690, 0, "Apple has a known issue with user id's containing a forward slash ('/'), so tell that user that it will not work");
                    // Apple ActiveSync types other than 400 and no higher than 415 are refused
                    // when the logon name contains a slash, as the log message explains.
                    sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_RESPONSE", "color-red",
                            MsgResource.getDeviceMessage("ESM_WEB_038_RESPONSE_UNSUPPORTED_LOGON_NAME", sReq.userLocale)));
                    
                    bParameterError = true;
                }
                else {
                    // Build the client config file
                    String outputFileName = "ILNT.mobileconfig";
                    String mimeType = "application/x-apple-aspen-config";
                    
                    // First check the User Agent of the requesting device to see if it is an Apple iOS device...
                    boolean bAddASCookieEnablementDict = false;
                    // The cookie block is requested only for Apple ActiveSync user agents
                    // containing " OS 4_0", " OS 4_1" or " OS 4_2".
                    if ((devType.isAppleActiveSyncDevice())&&(null != sReq.userAgent)) {
                        if ((sReq.userAgent.contains(" OS 4_0"))||
                            (sReq.userAgent.contains(" OS 4_1"))||
                            (sReq.userAgent.contains(" OS 4_2"))) {
                            // getClientConfigFile still checks the server setting before it adds
                            // the cookie block.
                            bAddASCookieEnablementDict = true;
                        }
                    }
                    // A null result means no template for this type, or a read error.
                    configFileData = getClientConfigFile(devType, sReq, dbInfo, bAddASCookieEnablementDict);
    
                    // The file replaces the page as the response. The Content-Disposition header
                    // is set only when getBytesSafe reports success.
                    if (null != configFileData) {
                        try {
                            // The profile is sent with its own MIME type as both content type
                            // arguments.
                            if (WorkManager.getBytesSafe(sRes, configFileData, mimeType, mimeType))
                                sRes.setHeader("Content-Disposition", "attachment; filename=" + outputFileName);
                        }
                        catch (Exception ex) {
                            if (XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1730, 0, "Error create file " + outputFileName, ex);
                            sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_RESPONSE", "color-red",
                                    MsgResource.getDeviceMessage("ESM_WEB_038_RESPONSE_FILE_ERROR", sReq.userLocale, outputFileName)));
                            // Nulling the data makes the form and error message get shown instead
                            // of the file.
                            configFileData = null;
                        }
                    }
                    else {
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1741, 0, "Unknown device type: " + devType);
                        // Null from getClientConfigFile is always reported as an unknown device
                        // type, whether the type had no template or the file could not be read.
                        sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_RESPONSE", "color-red",
                                MsgResource.getDeviceMessage("ESM_WEB_038_RESPONSE_UNKNOWN_DEVICE_TYPE", sReq.userLocale, devType.getSpecificDeviceType())));
                    }
                }
            }
            
            // Any case without a file to send gets the form, whether it is the first visit, a
            // parameter error or a failed build.
            if ((null == configFileData)||(1 > configFileData.length())) {
                // There was no file to give to the user, so present the web form so they can run the get file operation...
    
                String outputFileName = "ILNT.mobileconfig";
                // Starts from the safe URI, which might still end with the profile's file name.
                String nonClientConfigFileRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
                if (null != nonClientConfigFileRequestURI) {
                    // Strip the .../ILNT.mobileconfig portion from the request URI
                    final int indexOutputFileName = nonClientConfigFileRequestURI.indexOf(outputFileName);
                    // Strips the file name and the slash before it. For example,
                    // /a/b/ILNT.mobileconfig becomes /a/b, so the form and footer links point at
                    // the base URI.
                    if (0 < indexOutputFileName) nonClientConfigFileRequestURI = nonClientConfigFileRequestURI.substring(0, (indexOutputFileName - 1));
                }

                // See if there is a message that needs to be displayed to the user...
                if (devType.isDeviceSpecific(405)) {
                    // Warn the user about this Apple device type
                    sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_RESPONSE", "color-red",
                            MsgResource.getDeviceMessage("ESM_WEB_038_RESPONSE_APPLE_WARNING", sReq.userLocale)));
                }
                else if ((devType.isAppleActiveSyncDevice())&&(null != sReq.userAgent)&&
                         ((sReq.userAgent.contains(" OS 4_0"))||
                          (sReq.userAgent.contains(" OS 4_1"))||
                          (sReq.userAgent.contains(" OS 4_2")))) {
                    // Inform the user that the Apple HTTP Cookie support has been automatically been enabled
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1801, 0, "Apple device that may have HTTP cookie support disabled has been detected (User-Agent: " + sReq.userAgent + "), so the profile will be modified to enable the HTTP cookies");
                    // An Apple ActiveSync device with one of the three user-agent markers is told
                    // that cookie support will be added to its profile.
                    sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_RESPONSE", "color-red",
                            MsgResource.getDeviceMessage("ESM_WEB_038_RESPONSE_APPLE_COOKIE_SUPPORTED_PROFILE_ADDED", sReq.userLocale)));
                }
                
                // Initially populate the web form input fields...
                String logonName = WorkManager.getLogonNameForClientConfig(sReq, dbInfo, false);
                // The form posts to the base URI with the action in the query string after a
                // parameter error, and otherwise to the base URI plus /ILNT.mobileconfig. Its
                // hidden deviceType is 400 after an error or when the type is not specific;
                // otherwise it is the specific type.
                String mailAddress = WorkManager.getMailAddressForClientConfig(sReq, dbInfo, false);

                // Initially build the web form portion...
                sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_INPUTS",
                        "getClientConfigFile",
                        (bParameterError) ?
                                (nonClientConfigFileRequestURI + "?" + "action" + "=" + "getClientConfigFile") :
                                    (nonClientConfigFileRequestURI + ((1 > outputFileName.length()) ? "" : ("/" + outputFileName))),
                                        MsgResource.getDeviceMessage("ESM_WEB_STR_LOGON_NAME", sReq.userLocale),
                                        logonName,
                                        MsgResource.getDeviceMessage("ESM_WEB_STR_MAIL_ADDRESS", sReq.userLocale),
                                        mailAddress,
                                        ("<input type=\"hidden\" name=\"deviceType\" value=\"" + ((devType.isDeviceSpecific(0) || (bParameterError)) ? 400 : devType.getSpecificDeviceType()) + "\"/>"),
                                        MsgResource.getDeviceMessage("ESM_WEB_STR_GENERATE", sReq.userLocale)));
   
                // Finish building and send the long web page...
                sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_ONE_PARAMETER",
                        MsgResource.getDeviceMessage("ESM_WEB_STR_LAST_UPDATED_WITH_DATE", sReq.userLocale,
                                DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date())),
                                getFooterServerInfo(true, sReq, true, true, true),
                                nonClientConfigFileRequestURI,
                                "getClientConfigFile",
                                "deviceType",
                                devType.getSpecificDeviceType(),
                                MsgResource.getDeviceMessage("ESM_WEB_STR_REFRESH", sReq.userLocale),
                                nonClientConfigFileRequestURI,
                                MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale)));
                
                // Sent only when no profile was returned, so the page never overwrites a file body
                // already set.
                WorkManager.getBytesSafe(sRes, sbWebPage.toString(), "text/html; charset=UTF-8", "text/html");
            }
            
            // Runs for the page and the file paths alike, but not for the two disabled replies,
            // which set 400 themselves.
            checkForMissingBody(sReq, sRes);
        }
    }

    /**
     * Protected method used to return an indication as to if there is an upgraded version of the client available.
     */
    protected void handleCheckForUpdate(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) {
        // Answers a client's update check with key=value lines in plain text, or a 400 when
        // install is disabled or the device or app name is not supported.
        protectAgainstXFSAttacks(sRes);
        // Only requests with no app name, or one of the two app name constants, are answered.
        if ((Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL.getBoolean())&&
            ((null == sReq.appName)||("Lotus Installer".equals(sReq.appName))||("Lotus Traveler".equals(sReq.appName)))) {
    
            // The command's device type is used when it is specific, otherwise the requesting
            // device's.
            final DeviceType devType = (0 == sReq.cmdDeviceType.getSpecificDeviceType()) ? sReq.deviceType : sReq.cmdDeviceType;

            // Null when the server holds no client for this device and app name; the download URL
            // below then stays null.
            String strClientVersionInstalledOnServer = ClientManager.getInstance().getClientVersion(devType, sReq.appName, sReq.userId, sReq.userLocale, false);
            // The server's version in client format, which is what the client's own version string
            // is compared with.
            final String strClientVersionInstalledOnServerConverted = ClientManager.convertServerVersionToClientVersion(strClientVersionInstalledOnServer);
            // When a version is assigned to this user, a newer or older client is never allowed to
            // stay.
            final boolean isClientVersionAssigned = ClientManager.getInstance().isClientVersionAssigned(devType, "Lotus Traveler", sReq.userId, sReq.userLocale);
            // The client's version is converted to server format so compareVersions compares like
            // with like; a positive result means the client is newer.
            int compareResult = ClientManager.getInstance().compareVersions(ClientManager.convertClientVersionToServerVersion(sReq.version), strClientVersionInstalledOnServer);
            // A newer client may keep its version only without an assigned version and with newer
            // installs allowed.
            final boolean bClientNewerAndAllowed = ((!isClientVersionAssigned)&&(Configuration.NTS_CLIENT_INSTALL_ALLOW_NEWER.getBoolean())&&(0 < compareResult)) ? true : false;
            // Likewise for an older client, with older installs allowed and a negative comparison.
            final boolean bClientOlderAndAllowed = ((!isClientVersionAssigned)&&(Configuration.NTS_CLIENT_INSTALL_ALLOW_OLDER.getBoolean())&&(0 > compareResult)) ? true : false;
            
            // The installer app gets installer downloads and a shorter reply; any other accepted
            // app name gets the full client.
            final boolean bLMI = "Lotus Installer".equalsIgnoreCase(sReq.appName);
            
            String recDownload = null; // Will be in a form like this: /travelerclients/<Installer|Traveler>/<platform>/<version>/<file>
            // Installer download paths depend on the device family, each taking its file name from
            // the client-type map.
            if (bLMI) {
                // Device types 120 and 121 use map entry 500, Symbian 300 and Android 100.
                if ((devType.isDeviceSpecific(120))||(devType.isDeviceSpecific(121))) {
                    recDownload = "/travelerclients/Installer/" + "wm/" + 
                                 strClientVersionInstalledOnServer + "/" + ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(500));
                }
                else if (devType.isSymbianDevice()) {
                    recDownload = "/travelerclients/Installer/" + "nokia/" + 
                                 strClientVersionInstalledOnServer + "/" + ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(300));
                }
                else if (devType.isAndroidSyncMLDevice()) {
                    recDownload = "/travelerclients/Installer/" + "android/" + 
                                 strClientVersionInstalledOnServer + "/" + ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(100));
                }
                else {
                    // Any other device family gets the 400 reply, and no update lines are written.
                    WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale), "text/html; charset=UTF-8", "text/html");
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "DeviceType " + devType + " is invalid for " + "checkForUpdate");
                    sRes.status = 400;
                    return;
                }
            }
            else {
                // For types 120 and 121 the file name depends on the type and the user's locale.
                if ((devType.isDeviceSpecific(120))||(devType.isDeviceSpecific(121))) {
                    String fileName = null;
                    if (devType.isDeviceSpecific(120))
                         fileName = "LotusTravelerWM6";
                    else fileName = "LotusTravelerWM6SP";
                    // The locale's toString form goes into the file name, so de_DE gives
                    // name_de_DE.armV4I.cab.
                    final String localeName = sReq.userLocale.toString();
                    // The relative download path is checked on disk under the HTML directory.
                    recDownload = "/travelerclients/Traveler/" + "wm/" + strClientVersionInstalledOnServer + "/" +
                                  fileName + "_" + localeName + ".armV4I.cab";
                    
                    // See if the locale specific file exists or if the default should be used...
                    File f = new File(Configuration.NTS_DIR_DOMINO_HTML.getString() + recDownload);
                    // With no file for this locale, the en file name is used without checking that
                    // it exists.
                    if (!f.exists()) {
                        // A locale specific version of the cab file does not exist, so use English...
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleCheckForUpdate", 1941, 0, "CAB file " + f.getAbsolutePath() + " could not be found, so English (en) will be used instead.");
                        // The replacement keeps the same folder and only swaps the locale part for
                        // en.
                        recDownload = "/travelerclients/Traveler/" + "wm/" + strClientVersionInstalledOnServer + "/" +
                                      fileName + "_en" + ".armV4I.cab";
                    }
                }
                else if (devType.isSymbianDevice()) {
                    // Symbian type 210 uses map entry 400, type 220 uses 401, and any other
                    // Symbian device uses 402.
                    if (devType.isDeviceSpecific(210)) {
                        recDownload = "/travelerclients/Traveler/" + "nokia/" + strClientVersionInstalledOnServer + "/" +
                        ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(400));
                    } else if (devType.isDeviceSpecific(220)) {
                        recDownload = "/travelerclients/Traveler/" + "nokia/" + strClientVersionInstalledOnServer + "/" +
                        ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(401));
                    } else {
                        recDownload = "/travelerclients/Traveler/" + "nokia/" + strClientVersionInstalledOnServer + "/" +
                        ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(402));
                    }
                }
                else if (devType.isAndroidSyncMLDevice()) {
                    recDownload = "/travelerclients/Traveler/" + "android/" + strClientVersionInstalledOnServer + "/" +
                                  ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(200));
                }
                else {
                    WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale), "text/html; charset=UTF-8", "text/html");
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "DeviceType " + devType + " is invalid for " + "checkForUpdate");
                    sRes.status = 400;
                    return;
                }
            }
            
            // Left null when the server holds no client.
            String url = null;
            // The download URL is the HTML root plus the relative path, so it follows any
            // configured external root.
            if (null != strClientVersionInstalledOnServer) url = getSafeHTMLRoot() + recDownload;
            
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleCheckForUpdate", 1993, 0, "url is " + url + ", application name is " + sReq.appName + ", client version is " + sReq.version + ", client installed on server is " + strClientVersionInstalledOnServerConverted + ", bClientNewerAndAllowed is " + bClientNewerAndAllowed + ", and bClientOlderAndAllowed is " + bClientOlderAndAllowed);
            
            // Status and content type are set before the body is built, because everything from
            // here on is a successful reply.
            sRes.status = 200;
            sRes.contentType = "text/plain";
            
            // Build the response...
            StringBuilder sb = new StringBuilder();
            // No update is offered when the client reports a real version (not null and not "0")
            // that equals the server's, or that is allowed to stay newer or older; the reply is
            // then the single line Version=<client version>. Anything else gets the download
            // lines.
            if ((null != sReq.version)&&(!"0".equals(sReq.version))&&
                ((sReq.version.equals(strClientVersionInstalledOnServerConverted))||(bClientNewerAndAllowed)||(bClientOlderAndAllowed))) {
                // The client version is known by the client and it is the latest (or an allowed) version, so there is no update available
                sb.append("Version");
                // Only the Version line goes into this reply.
                sb.append('=');
                sb.append(sReq.version);
                sb.append(ISyncConstants.CRLF);
            }
            else {
                // The client version is not known or the server version of the client differs, so download it
                if (!bLMI) {
                    // Build the AppName line for the response
                    sb.append("AppName");
                    // The app name line is sent only to clients other than the installer.
                    sb.append('=');
                    sb.append("Lotus Traveler");
                    sb.append(ISyncConstants.CRLF);
                }
                    
                // Continue to build the response
                sb.append("DownloadLink");
                // If no client is held on the server, this line reads DownloadLink=null.
                sb.append('=');
                sb.append(url);
                sb.append(ISyncConstants.CRLF);
                sb.append("Version");
                sb.append('=');
                sb.append(strClientVersionInstalledOnServerConverted);
                sb.append(ISyncConstants.CRLF);
                
                // Clients other than the installer are also told the name of the installer's
                // configuration file.
                if (!bLMI) {
                    sb.append("LMIAppConfigFile"); // Tack on the file with LMI specific data
                    sb.append('=');
                    sb.append("traveler.properties");
                    sb.append(ISyncConstants.CRLF);
                }
            }
            // The reply is built as text and stored as UTF-8 bytes.
            final String response = sb.toString();

            // Set directly, without getBytesSafe, because the type was already set to text/plain
            // above.
            sRes.body = StringUtil.safeGetBytes(response, "UTF-8");
            // The server's client version is also placed on the response object.
            sRes.version = strClientVersionInstalledOnServerConverted;
        }
        else {
            // With install disabled, or an app name not accepted, the reply is a bare 400.
            WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "checkForUpdate is disabled");
            sRes.status = 400;
        }
    }

    /**
     * Asks GenerateDeviceConfig to mail a device configuration and answers in plain text, with a
     * header of 0 for success and 1 for failure.
     */
    protected void handleGenerateDeviceConfig(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) {
        protectAgainstXFSAttacks(sRes);
        // The requesting user by default.
        String userId = sReq.userId;
        // Only an admin can target another user. A non-admin's command user id is ignored and the
        // mail still goes to the requester.
        if (null != sReq.cmdUserId && !sReq.cmdUserId.isEmpty() && verifyAdminRights(dbInfo)) {
            // The submitted id arrives HTML-escaped, so it is unescaped before use.
            userId = StringEscapeUtils.unescapeHtml(sReq.cmdUserId);
        } 
        // Return code 0 is the only success; any other value gives the failure text and header 1.
        int rc = GenerateDeviceConfig.sendDeviceConfigMail(dbInfo, userId, sReq.appName, sReq.userLocale);
        if (0 == rc) {
            // The message names the target user, so an admin sees who the mail was for.
            WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_SUCCESS", sReq.userLocale, MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_APP_NAME_TO_DO", sReq.userLocale), userId), "text/plain; charset=UTF-8", "text/plain");
            sRes.setHeader("X-IBM-GENERATEDEVICECONFIG", "0");
        } else {
            WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_FAILURE", sReq.userLocale, MsgResource.getDeviceMessage("ESM_GENERATE_DEVICE_CONFIG_MAIL_APP_NAME_TO_DO", sReq.userLocale), userId), "text/plain; charset=UTF-8", "text/plain");
            // The same header carries the outcome in both cases, so a program need not parse the
            // text.
            sRes.setHeader("X-IBM-GENERATEDEVICECONFIG", "1");
        }
    }

    /**
     * Runs a user-level tell command when allowed and builds the command page. A non-admin naming
     * another user gets the page without running anything. Reset and Delete also set aside the
     * current connection around the run. The captured output becomes cmdMessage for
     * handleGetCommand_BuildResponse.
     */
    protected void handleGetCommand(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) throws PersistenceException {
        // The header is set once here; the response builder relies on it.
        protectAgainstXFSAttacks(sRes);
        // Needed both to run commands with user commands disabled and to act for another user.
        boolean hasAdminRights = verifyAdminRights(dbInfo);
        // Stays null when nothing runs; the builder then uses its rights checks or the generic OK
        // text.
        String cmdMessage = null;
        // Commands run only when user commands are enabled or the caller is an admin, and a
        // command is present.
        if ((Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean() || hasAdminRights) && null != sReq.command && !sReq.command.isEmpty()) {
            // The requesting user by default.
            String userId = sReq.userId;
            // A command user id means acting for someone else, which needs admin rights.
            if (null != sReq.cmdUserId && !sReq.cmdUserId.isEmpty()) {
                //running commands for another user needs admin rights; the response builder reports the error
                if (!hasAdminRights) {
                    // The builder sees the same command user id without rights and shows the
                    // not-authorized message.
                    handleGetCommand_BuildResponse(sReq, sRes, dbInfo, cmdMessage, hasAdminRights);
                    return;
                }
                // Admin targeting another user: the submitted id is HTML-unescaped first.
                userId = StringEscapeUtils.unescapeHtml(sReq.cmdUserId);
            } else if (!Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean() && !hasAdminRights) { //sReq.cmdUserId is missing
                //user lacks the rights to run commands, so the command is not run
                handleGetCommand_BuildResponse(sReq, sRes, dbInfo, cmdMessage, hasAdminRights);
                return;
            }
            // Holds the connection set aside for Reset and Delete.
            Connection connectionSaved = null;
            //for Reset or Delete, find and save the current connection
            if ("Reset".equalsIgnoreCase(sReq.command) || "Delete".equalsIgnoreCase(sReq.command)) {
                // Looked up the same way as in getStatusMessageFriendly: by the response's key, or
                // by one calculated from its fields.
                connectionSaved = ConnectionManager.getInstance().getConnection(sRes.action, sRes.userId, (null != sRes.connectionKey && !sRes.connectionKey.isEmpty() ? sRes.connectionKey : ConnectionManager.calculateConnectionKey(sRes.userId, sRes.deviceId, sRes.deviceType, sRes.action, sRes.command, sRes.collectionId, sRes.clientId)));
            }
            //collects the tell command output
            StringBuilder returnBuffer = new StringBuilder();
            //execute web tell command
            executeTellCommand(sReq, sRes, userId, hasAdminRights, returnBuffer);
            // Whatever the command printed, decoded from UTF-8.
            cmdMessage = returnBuffer.toString();
            //register the saved connection again, shutting it down if that fails
            if (null != connectionSaved) {
                // A connection that cannot be registered again is shut down rather than left open.
                if (!ConnectionManager.getInstance().registerConnection(connectionSaved)) {
                    connectionSaved.shutdown(true);
                }
            }
        } else if (null != sReq.command && !sReq.command.isEmpty()) {
            // In HTML mode the builder shows its response section only when a command is present,
            // so this text and the next are mainly what an XML-format caller receives.
            cmdMessage = "Invalid command (" + sReq.command + ").";
        } else {
            // Reached when no command was sent at all.
            cmdMessage = "Not authorized to run the command " + sReq.command + ".";
        }
        //build response with tell command output return
        handleGetCommand_BuildResponse(sReq, sRes, dbInfo, cmdMessage, hasAdminRights);
    }

    /**
     * XML callers get cmdMessage as the whole text/xml body. Everyone else gets a page: an
     * optional response section, the user and per-device command forms when commands are allowed,
     * and a footer that can re-run the command.
     */
    protected void handleGetCommand_BuildResponse(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo, String cmdMessage, boolean hasAdminRights) throws PersistenceException {
        // XML mode skips the page chrome and checkForMissingBody entirely.
        if (sReq.isFormatXML()) {
            WorkManager.getBytesSafe(sRes, cmdMessage, "text/xml; charset=UTF-8", "text/xml");
        } else {
            StringBuilder sb = new StringBuilder();
            // The shared head uses the execute-command title for every outcome.
            appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE_COMMAND", sReq.userLocale), "");
            // The response section appears only for a submitted command. Its message is chosen in
            // order: acting for another user without rights, user commands disabled without
            // rights, the command output, and finally the generic OK text.
            if (null != sReq.command && !sReq.command.isEmpty()) {
                //use command message for success or failure and append 
                if (null != sReq.cmdUserId && !sReq.cmdUserId.isEmpty() && !hasAdminRights) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetCommand_BuildResponse", 2214, 0, "User does not have admin rights necessary to run commands for other users (" + StringEscapeUtils.unescapeHtml(sReq.cmdUserId) + ")");
                    }
                    // Names the requesting user, not the one they tried to act for.
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_019", sReq.userLocale, sReq.userId)));
                } else if (!Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean() && !hasAdminRights) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetCommand_BuildResponse", 2223, 0, "Users are not allowed to run tell commands without admin authority, and this user does not have admin authority");
                    }
                    // Shown when user commands are off and the caller is not an admin.
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_026", sReq.userLocale, sReq.userId)));
                } else if (null != cmdMessage) {
                    //commands have \r\n as new line and not <br>, but web is html so have to do this since apending the commands "output" result to html
                    String normalizedCmdMessage = StringEscapeUtils.escapeHtml(cmdMessage);
                    // Each of the three patterns replaces the whole line ending, so nothing of it
                    // remains next to the tag.
                    normalizedCmdMessage = normalizedCmdMessage.replaceAll("\r\n", "<br role=\"presentation\"/>");
                    normalizedCmdMessage = normalizedCmdMessage.replaceAll("\t\n", "<br role=\"presentation\"/>");
                    normalizedCmdMessage = normalizedCmdMessage.replaceAll("\n", "<br role=\"presentation\"/>");
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), normalizedCmdMessage));
                } else {
                    // With no output at all, the generic OK message names the command in the
                    // user's language.
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_034_RESPONSE_OK", sReq.userLocale, getTranslatedCommand(sReq.userLocale,sReq.command))));
                }
                // A separator follows the response section whatever message it held.
                sb.append("<hr/>");
            }
            // Every command form below posts back to this URI.
            String safeRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
            //add core web tell commands
            if (Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean() || hasAdminRights) {
                //add user specific web tell commands
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_034_COMMANDS_USER",
                        MsgResource.getDeviceMessage("ESM_WEB_STR_USER_COMMANDS_FOR_USER", sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)),
                        safeRequestURI, "User", MsgResource.getDeviceMessage("ESM_WEB_STR_SHOW", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_SHOW_DESCRIPTION", sReq.userLocale),
                        safeRequestURI, "Dump", MsgResource.getDeviceMessage("ESM_WEB_STR_DUMP", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_DUMP_DESCRIPTION", sReq.userLocale)));

                // The per-device forms are built from the push server's device list for the user;
                // with no devices, only the user commands appear.
                Set<String> devIdSet = PushServer.getInstance().getDevices(dbInfo.getTravelerUser());
                if (null != devIdSet && !devIdSet.isEmpty()) {
                    // Device descriptions need the account id, and without it each device is
                    // labelled by its id alone.
                    sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_034_COMMANDS_DEVICE", MsgResource.getDeviceMessage("ESM_WEB_STR_DEVICE_COMMANDS", sReq.userLocale)));
                    //look up the account id to get per device descriptions; without it the device id is used as description
                    SelecttsAccountIDFromName.ResultRow rr = SelecttsAccountIDFromName.getOneRow(dbInfo.getTravelerUser());
                    TSSAccountID tssAccountId = null;
                    // No account row leaves tssAccountId null, and every label falls back to the
                    // device id.
                    if (rr != null) {
                        tssAccountId = new TSSAccountID(rr.tsAccountID);
                    }
                    //add web tell commands for each of the user's devices
                    Iterator<String> i = devIdSet.iterator();
                    // Each device gets StopSync, ClearAnchors, Reset and Delete forms, followed by
                    // a break.
                    while (i.hasNext()) {
                        String devId = i.next();
                        // Defaults to the device id when no record is found.
                        String devDescription = devId;
                        if (null != tssAccountId) {
                            SelectDeviceRecordByDeviceID.ResultRow r = SelectDeviceRecordByDeviceID.getOneRow(tssAccountId.getValue(), devId);
                            if (null != r) {
                                // Keeps the text before the first colon of the stored description;
                                // Phone:extra becomes Phone.
                                devDescription = r.deviceDescription.split(":")[0];
                            }
                        }
                        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_034_COMMANDS_DEVICE_PER_DEVICE",
                                MsgResource.getDeviceMessage("ESM_WEB_STR_DEVICE_WITH_COLON_WITH_DESCRIPTION_WITH_DEVICE_ID", sReq.userLocale, devDescription, devId),
                                safeRequestURI, "StopSync", devId, MsgResource.getDeviceMessage("ESM_WEB_STR_STOP_SYNC", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_STOP_SYNC_DESCRIPTION", sReq.userLocale),
                                safeRequestURI, "ClearAnchors", devId, MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_ANCHORS", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_ANCHORS_DESCRIPTION", sReq.userLocale),
                                safeRequestURI, "Reset", devId, MsgResource.getDeviceMessage("ESM_WEB_STR_RESET", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_RESET_DESCRIPTION", sReq.userLocale),
                                safeRequestURI, "Delete", devId, MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE", sReq.userLocale), MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE_DESCRIPTION", sReq.userLocale)));
                        // A break follows every device; the last one is cut below.
                        sb.append("<br role=\"presentation\"/>");
                    }
                    //drop the trailing line break
                    if ("<br role=\"presentation\"/>".length() < sb.length()) {
                        // Removes only the final break, and only when the page is longer than the
                        // tag.
                        sb.setLength((sb.length() - "<br role=\"presentation\"/>".length()));
                    }
                }
            }
            // After a command, the footer offers a refresh without re-running and a re-run link
            // for the same command and device. Otherwise the generic footer refreshes getCommand.
            if ((Configuration.NTS_SERVLET_ALLOW_USER_COMMANDS.getBoolean() || hasAdminRights) && null != sReq.command && !sReq.command.isEmpty()) {
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_034_POST_COMMAND",
                        MsgResource.getDeviceMessage("ESM_WEB_STR_LAST_UPDATED_WITH_DATE", sReq.userLocale, DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date())),
                        getFooterServerInfo(true, sReq, true, true, true),
                        safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_REFRESH_WITHOUT_EXECUTING_THE_COMMAND_AGAIN", sReq.userLocale),
                        safeRequestURI, getTranslatedCommand(sReq.userLocale, sReq.command), sReq.deviceId, MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE_THE_COMMAND_AGAIN", sReq.userLocale),
                        safeRequestURI, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE", sReq.userLocale)));
            } else {
                // Without a command, the footer's refresh reloads the command page.
                appendGenericPost(sb, sReq, "getCommand");
            }
            // The page goes out as UTF-8 HTML.
            WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
            // Runs only in HTML mode; XML replies are not checked here.
            checkForMissingBody(sReq, sRes);
        }
    }

    /*
    Admin Rights Required: Yes, the user calling this page must be a server admin
    */
    protected void handleCommand(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) {
        // This admin console reply sets the header too, even though only admins get past the
        // check.
        protectAgainstXFSAttacks(sRes);
        // Nothing runs for a non-admin: the reply is plain text with status 403 and two error
        // headers.
        boolean hasAdminRights = verifyAdminRights(dbInfo);
        if (!hasAdminRights) {
            // The same text goes into the log and both headers.
            String msg= "User does not have admin rights";
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleCommand", 2362, 0, msg);
            }
            // Plain text, not a page, because the caller may not be a browser.
            WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_019", sReq.userLocale, sReq.userId), "text/plain; charset=UTF-8", "text/plain");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msg);
            // 403 and not 400, because the request is valid but the caller lacks rights.
            sRes.status = 403;
            return;
        }
        // Holds the console page.
        StringBuilder sb = new StringBuilder();
        //append command response
        String cmdMessage = null;
        // The admin's own id by default.
        String userId = sReq.userId;
        if (null != sReq.cmdUserId && !sReq.cmdUserId.isEmpty()) {
            // An admin can name any user; the id is HTML-unescaped first.
            userId = StringEscapeUtils.unescapeHtml(sReq.cmdUserId);
        }
        // Head of the remote console page.
        appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_REMOTE_COMMAND_CONSOLE", sReq.userLocale), "");
        //rc stays 0 when no command is run
        int rc = 0;
        // The command runs only when one is given; otherwise the page shows just the form and
        // server status.
        if (null != sReq.command && !sReq.command.isEmpty()) {
            //collects the tell command output
            StringBuilder outputStringBuilder = new StringBuilder();
            //execute web tell command and capture rc for web response mods
            rc = executeTellCommand(sReq, sRes, userId, hasAdminRights, outputStringBuilder);
            // The captured output, decoded from UTF-8.
            cmdMessage = outputStringBuilder.toString();
            // Never null here, since StringBuilder.toString always returns a string.
            if (null != cmdMessage) {
                //commands have \r\n as new line and not <br>, but web is html so have to do this since apending the commands "output" result to html
                String normalizedCmdMessage = StringEscapeUtils.escapeHtml(cmdMessage);
                // Same escaping and line-ending conversion as in the command page builder, in the
                // same order and for the same reason.
                normalizedCmdMessage = normalizedCmdMessage.replaceAll("\r\n", "<br role=\"presentation\"/>");
                normalizedCmdMessage = normalizedCmdMessage.replaceAll("\t\n", "<br role=\"presentation\"/>");
                normalizedCmdMessage = normalizedCmdMessage.replaceAll("\n", "<br role=\"presentation\"/>");
                //apend the web message to the html
                sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale), normalizedCmdMessage));
                // A separator after the response, before the command form.
                sb.append("<hr/>");
            }
        }
        //append rest of web page which is commands and server stats
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_016_COMMANDS",
                getSafeRequestURI(sReq, sReq.requestURI), MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE_COMMAND", sReq.userLocale),
                "Reset", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_910")),
                "Delete", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_903")),
                "DeleteProfile", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_904")),
                "RemoveDeleteStubs", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_REMOVE_DELETE_STUBS")),
                "SecurityDelete", StringEscapeUtils.escapeHtml("Security" + MsgResource.getMessage("NTS_HELP_1102")),
                "PolicySet", StringEscapeUtils.escapeHtml("PolicySet"),
                "Active", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_911")),
                "User", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_913")),
                "Users", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_927")),
                "Dump", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_905")),
                "PushStatus", StringEscapeUtils.escapeHtml("Push" + MsgResource.getMessage("NTS_HELP_982")),
                "StatClear", StringEscapeUtils.escapeHtml("Stat" + MsgResource.getMessage("NTS_HELP_972")),
                "StatShow", StringEscapeUtils.escapeHtml("Stat" + MsgResource.getMessage("NTS_HELP_971")),
                "StopSync", StringEscapeUtils.escapeHtml(MsgResource.getMessage("NTS_HELP_922")),
                MsgResource.getDeviceMessage("ESM_WEB_STR_DEVICE_ID", sReq.userLocale), (null == sReq.deviceId ? "" : (sReq.deviceId.startsWith("RaNd") ? "" : StringEscapeUtils.escapeHtml(sReq.deviceId))),
                MsgResource.getDeviceMessage("ESM_WEB_STR_USER_ID", sReq.userLocale), StringEscapeUtils.escapeHtml(userId),
                MsgResource.getDeviceMessage("ESM_WEB_STR_OTHER_PARAMETERS", sReq.userLocale), (null == sReq.parameters ? "" : StringEscapeUtils.escapeHtml(sReq.parameters)),
                MsgResource.getDeviceMessage("ESM_WEB_STR_EXECUTE", sReq.userLocale)));
        // The server status block uses footer info without the ini check and without the external
        // URL, followed by the server time and uptime split into days, hours, minutes and seconds.
        sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_016_SERVER_STATUS",
                MsgResource.getDeviceMessage("ESM_WEB_STR_SERVER_STATUS", sReq.userLocale), getFooterServerInfo(false, sReq, true, true, false),
                MsgResource.getDeviceMessage("ESM_WEB_STR_CURRENT_TIME_ON_THE_SERVER_WITH_TIME", sReq.userLocale, DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date())),
                MsgResource.getDeviceMessage("ESM_WEB_STR_TIME_RUNNING_WITH_TIMES", sReq.userLocale, MainTaskUtil.getDaysRunModulo(), MainTaskUtil.getHoursRunModulo(), MainTaskUtil.getMinutesRunModulo(), MainTaskUtil.getSecondsRunModulo())));
        // The footer's refresh reloads this console via the command action.
        appendGenericPost(sb, sReq, "command");
        // The page goes out as UTF-8 HTML.
        WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");
        //set an error status when the page has no body or the command failed
        if (null == sRes.body || 0 != rc) {
            // Return code 3 means no devices and gives 412. Any other failure, or a page with no
            // body even at code 0, gives 500 plus the ignore-failover marker.
            if (3 == rc) {
                sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "No Devices");
                sRes.status = 412;
            } else {
                sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Failed for a reason other than No Devices: " + rc);
                sRes.status = 500;
                // Marks the 500 so it is not treated as grounds for failover.
                TravelerServletUtil.addXIgnoreFailover(sRes, true);
            }
        }
    }

	/**
	 * Work method to handle getManageSecurity 
	 * 
	 * @param sReq A serializable representation of the servlet request.
	 * @param sRes A serializable representation of the servlet response.
	 * @param dbInfo A pointer to a class with information about the mailbox.
	 * @throws PersistenceException - a serious problem with the DB or files
	 */
	protected void handleGetManageSecurity(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) 
		throws PersistenceException
	{
		// Set before the disabled check so even the 400 reply carries it.
		protectAgainstXFSAttacks(sRes);

		// see if the user is allowed to manage the security of the device
		Set<String> devIdSet=PushServer.getInstance().getDevices(dbInfo.getTravelerUser());		

		// The page exists only when the feature is on and the user has at least one device;
		// otherwise the reply is a 400.
		if (Configuration.NTS_SERVLET_ALLOW_USER_MANAGE_SECURITY.getBoolean() && !devIdSet.isEmpty())
		{
			// Holds the whole page.
			final StringBuilder sb=new StringBuilder(2048);
			
			// provide the generic HTML for the top of the page 
			appendGenericPre(sb, sReq, MsgResource.getDeviceMessage("ESM_WEB_STR_MANAGE_SECURITY", sReq.userLocale), ""/*new META tags*/);
			
			// give the user feedback, and initialize a few variables
			sb.append(MsgResource.getServletHTMLMessage
					  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_PLAIN", 
					   MsgResource.getDeviceMessage("ESM_WEB_STR_MANAGE_SECURITY_FOR_USER",
					     sReq.userLocale, StringUtil.normalizeCanonicalAddress(sReq.userId)),
					   ""/*content*/));			

			// The listener for the device named in the request. It is needed to push flags and is
			// looked up before any command is handled.
			final Listener listener=ListenerStore.getInstance().getRecord(sReq.userId,sReq.deviceId);
			
			// Every form on the page posts to this URI, and a successful command redirects back to
			// it.
			String safeRequestURI=getSafeRequestURI(sReq,sReq.requestURI); // get a safe request URI
			
			// if there is any work to do (based on a form submission), the following "if" statement is true
			if (null!=sReq.command && !sReq.command.isEmpty() && null!=sReq.flags && !sReq.flags.isClear() && null==sReq.formSubmitCancel) {
				// The nonce held in the cache for this user and device.
				String nonce;
				// The nonce key is the user id joined directly to the device id.
				String nonceKey=sReq.userId+sReq.deviceId;
				
				// A separator before the command's feedback.
				sb.append("<hr/>");
				
				// Read before any new nonce is created, so the form's nonce is compared with the
				// one issued by the earlier confirmation page.
				nonce=NonceCacheManager.getInstance().getNonce(nonceKey);
				// flagsAdd runs only once confirmed with OK, while any other command runs at once.
				// An unconfirmed flagsAdd instead shows a confirmation form carrying a new nonce.
				if (null!=sReq.formSubmitOK || !"flagsAdd".equalsIgnoreCase(sReq.command)) {
					// carry out the command once it has been confirmed
					SecurityRecord secRecord;
					
					// if a security record could not be found, create one in memory
					secRecord=SecurityRecordStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
					// A missing record is built in memory and seeded with the listener's SMS
					// address; it is saved only if a command runs.
					if (null == secRecord) {
						secRecord = new SecurityRecord(sReq.userId, sReq.deviceId, null, null);
						// propagate the SMS address if possible
						if (null!=listener)
							secRecord.setSmsAddress(listener.getSmsAddress());
					}
					
					// The checks run in order and only the first failure is shown. The device must
					// have a listener, a flagsRemove needs a recorded requester, and a flagsAdd
					// must be a POST whose nonce matches the cached one.
					if (null == listener) {
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", sReq.userLocale),
								   "color-red", // CSS class name
								   MsgResource.getDeviceMessage("ESM_WEB_043_RESPONSE_NO_LISTENER", 
								                                sReq.userLocale, sReq.deviceId, sReq.userId)));			
					} else if ("flagsRemove".equalsIgnoreCase(sReq.command) && (null==secRecord.getRequesterID() || 1>secRecord.getRequesterID().length())) {
						// With no requester recorded, the message says the action was requested by
						// an admin and cannot be cleared here.
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", 
								                                sReq.userLocale),
								   "color-red", // CSS class name				
								   MsgResource.getDeviceMessage("ESM_WEB_043_RESPONSE_CLEARING_ADMIN_REQUESTED_ACTIONS_IS_NOT_PERMITTED", 
								                                sReq.userLocale)));
					} else if (!"POST".equalsIgnoreCase(sReq.method) && "flagsAdd".equalsIgnoreCase(sReq.command)) {
						// post method check
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", 
								                                sReq.userLocale),
								   "color-red", // CSS class name				
								   MsgResource.getDeviceMessage("ESM_WEB_043_RESPONSE_METHOD_NOT_POST", 
								                                sReq.userLocale)));
					} else if ((null==sReq.nonce || null==nonce || !sReq.nonce.equals(nonce)) && "flagsAdd".equalsIgnoreCase(sReq.command)) {
						// this fails if a nonce would be checked but it doesn't match
						if (XLog.isLoggable(XLog.FINE))
							XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2570, 0,
								"Request nonce ("+sReq.nonce+") is invalid.");
						// A missing or stale nonce is only logged at fine level and shown as an
						// error; nothing is executed.
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", 
								                                sReq.userLocale),
								   "color-red", // CSS class name
								   MsgResource.getDeviceMessage("ESM_WEB_043_RESPONSE_NONCE_ERROR", 
								                                sReq.userLocale)));
					} else {
						// the nonce is ok, or the command is not flagsAdd and needs no nonce
						final SecurityRecord oldSecRecord=secRecord.clone();
						
						// The clone taken just before keeps the pre-change record for the audit
						// entry.
						boolean bCommandExecuted=false;
						// flagsAdd pushes the flags to the device and then updates the record.
						if ("flagsAdd".equalsIgnoreCase(sReq.command)) {
							// send the security flags to the device
							PushServer.getInstance().updateFlags(listener, sReq.flags, true, true, false);
								
							// update the security record
							secRecord.setTimeExecuted(0L);
							// Earlier failure and reason data is reset because a fresh request has
							// started.
							secRecord.setAppFlagsFailed((byte)0);
							// The requester is recorded only when no actions were pending, so the
							// first requester stays on record.
							secRecord.setReasonCode((byte)0);
							// set the requester if there are no security actions currently requested 
							if (0 == secRecord.getAppFlags())
								secRecord.setRequesterID(sReq.userId);
							// The request time is reset even when other actions were already
							// pending.
							secRecord.setTimeRequested(System.currentTimeMillis());
							// New flags are ORed into the existing ones; pending 8 plus requested
							// 1 gives 9.
							secRecord.setAppFlags((byte)(secRecord.getAppFlags() | sReq.flags.security));
							
							// send an SMS message with the nonce if the device has an SMS address
							if (/* an SMS address exists */      (null!=secRecord.getSmsAddress() && !secRecord.getSmsAddress().isEmpty()) &&
								/* not only a deny access request */ (PushConstants.APP_FLAG_LOCK!=sReq.flags.security) &&
								/* notification type bit 1 is not set */ (PushConstants.TYPE_SMS!=(PushConstants.TYPE_SMS & listener.getNotificationType())))
								Security.sendSMSNonceMessage(secRecord, listener);							

							// An SMS nonce message goes out when the record has an SMS address,
							// the request is not only the lock flag, and the listener's
							// notification type lacks the SMS bit.
							bCommandExecuted=true;
						} else if ("flagsRemove".equalsIgnoreCase(sReq.command)) {
							byte currentFlag;
							
							// flagsRemove pushes the removal, then clears just the requested bits
							// from the record.
							PushServer.getInstance().updateFlags(listener, sReq.flags, false, true, false);
							
							// update the security record as intended
							currentFlag = secRecord.getAppFlags();
							// currentFlag XOR (currentFlag AND requested) clears only the
							// requested bits that are set: 9 with request 1 gives 8, and 5 with
							// request 4 gives 1.
							secRecord.setAppFlags((byte)(currentFlag ^ (currentFlag & sReq.flags.security)));
							// At 0 or 32, the execution, failure, reason and requester data is
							// cleared; the request time is cleared only at 0.
							if (0 == secRecord.getAppFlags() || 32 == secRecord.getAppFlags()) {
								// clear the values that are no longer needed 
								if (0 == secRecord.getAppFlags())
									secRecord.setTimeRequested(0L);
								// Shared by both the 0 and 32 cases.
								secRecord.setTimeExecuted(0L);
								secRecord.setAppFlagsFailed((byte)0);
								secRecord.setReasonCode((byte)0);
								secRecord.setRequesterID(null);
							}
							
							// Only the two known commands count as executed.
							bCommandExecuted=true;
						} else {
							// Any other command is reported as unknown for this device, and the
							// record is left unsaved.
							sb.append(MsgResource.getServletHTMLMessage
									  ("ESM_WEB_GENERIC_RESPONSE_OR_STATUS_BOLD_COLOR", 
									   MsgResource.getDeviceMessage("ESM_WEB_STR_COMMAND_RESPONSE", 
									                                sReq.userLocale),
									   "color-red", // CSS class name
									   MsgResource.getDeviceMessage("ESM_WEB_043_RESPONSE_UNKNOWN_COMMAND", 
									                                sReq.userLocale, sReq.command, sReq.deviceId)));
						}

						if (bCommandExecuted) {
							// Saved only after a command ran. The audit compares the old and new
							// records, and the response redirects to getManageSecurity so a
							// browser refresh will not repeat the post.
							SecurityRecordStore.getInstance().saveRecord(secRecord);
							
							// log if needed
							XLogAuditRecord.auditDeviceSecurityChanged(oldSecRecord, secRecord);
							
							// redirect to give the feedback from this post
							sRes.redirectURL=safeRequestURI+"?"+"action"+"="+"getManageSecurity";
						} else
							sb.append("<br role=\"presentation\"/>");
					}
					
					// A redirect URL is set only by the success branch above, so this logs the
					// change and returns without building a page.
					if (null!=sRes.redirectURL) {
						// Logs at info level whether flags were requested or cleared.
						if ("flagsAdd".equalsIgnoreCase(sReq.command)) {
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2668, 0,
										"Security flag was requested by the user: "+sReq.flags);
						} else {
							if (XLog.isLoggable(XLog.INFO))
								XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2672, 0,
										"Security flag was cleared by the user: "+sReq.flags);
						}
						// Leaves with only the redirect; no page body is built for a successful
						// post.
						return;
					}
				} else {
					// ask the user to confirm the requested security action
					
                    String requestActionString="";

                    // set up the action name
                    if (PushConstants.APP_FLAG_LOCK==(PushConstants.APP_FLAG_LOCK&sReq.flags.security)) 
                    	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_DENY_ACCESS", sReq.userLocale);  
                    // Later checks overwrite earlier ones, so the label ends up naming the
                    // strongest action. The two combined labels are checked last and win over any
                    // single label.
                    if (PushConstants.APP_FLAG_WIPE_STORAGE_CARD==(PushConstants.APP_FLAG_WIPE_STORAGE_CARD&sReq.flags.security)) 
                    	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_STORAGE_CARD", sReq.userLocale);
                    if (PushConstants.APP_FLAG_WIPE_APPS==(PushConstants.APP_FLAG_WIPE_APPS&sReq.flags.security)) 
                    	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION", sReq.userLocale);
                    if (PushConstants.APP_FLAG_WIPE_DEVICE==(PushConstants.APP_FLAG_WIPE_DEVICE&sReq.flags.security)) 
                    	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE", sReq.userLocale);
	                if (PushConstants.APP_FLAG_WIPE_APPS==(PushConstants.APP_FLAG_WIPE_APPS&sReq.flags.security) && PushConstants.APP_FLAG_WIPE_STORAGE_CARD==(PushConstants.APP_FLAG_WIPE_STORAGE_CARD&sReq.flags.security)) 
	                	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_AND_STORAGE_CARD", sReq.userLocale);
	                if (PushConstants.APP_FLAG_WIPE_DEVICE==(PushConstants.APP_FLAG_WIPE_DEVICE&sReq.flags.security) && PushConstants.APP_FLAG_WIPE_STORAGE_CARD==(PushConstants.APP_FLAG_WIPE_STORAGE_CARD&sReq.flags.security)) 
	                	requestActionString=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_AND_STORAGE_CARD", sReq.userLocale);

					// provide feedback for the command - show this command (ask for confirmation)
					sb.append(MsgResource.getServletHTMLMessage
							  ("ESM_WEB_043_CONFIRMATION", 
							   MsgResource.getDeviceMessage("ESM_WEB_STR_CONFIRMATION_REQUIRED_WITH_DEVICE_ID", sReq.userLocale, sReq.deviceId),
							   "<b>"+MsgResource.getDeviceMessage("ESM_WEB_STR_SECURITY_ACTION_CONFIRMATION_DESCRIPTION", 
							                                      sReq.userLocale, requestActionString, sReq.deviceId, requestActionString)+"</b>",
							   safeRequestURI,
							   getTranslatedCommand(sReq.userLocale, sReq.command),
							   Utilities.convertBytesTo2CharStrings(sReq.flags.toByteArray(false)), 
							   sReq.deviceId, 
							   NonceCacheManager.getInstance().createNonce(nonceKey),
							   requestActionString,
							   MsgResource.getDeviceMessage("ESM_WEB_STR_CANCEL_REQUEST", sReq.userLocale)));
				}
				// A break after the feedback or confirmation block.
				sb.append("<br role=\"presentation\"/>");
			}
			
			// look up the account ID of the user 
			SelecttsAccountIDFromName.ResultRow rr=SelecttsAccountIDFromName.getOneRow(dbInfo.getTravelerUser());
			// Without an account row, devices are labelled by id alone.
			TSSAccountID tssAccountId=null; 
			if (null!=rr)
				tssAccountId=new TSSAccountID(rr.tsAccountID);
			
			// Stays null when there are no devices or the profile database cannot be opened; no
			// wipe options are then offered.
			ProfileAccessor profileAccessor=null;

			if (!devIdSet.isEmpty())
			{
				// this error is harmless because we can interpret it from the code below as "no wipe is supported", so create a profile object to access
				try {
					// Opened once for all devices.
					profileAccessor=new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2746, 0,
							"could not get the device profile so assume that no wipe operations are supported.",e);
				}
			}

			// write out the security section of the allowed devices (as well as the description)
			Iterator<String> i=devIdSet.iterator();
			// Each device gets a name, a status line, and the actions that can be requested or
			// cleared.
			while (i.hasNext()) {
				String devId=i.next();
				// Defaults to the device id.
				String devDescription=devId;
				if (null!=tssAccountId) {
					// keep only the part of the device description before the first colon
					SelectDeviceRecordByDeviceID.ResultRow r = SelectDeviceRecordByDeviceID.getOneRow(tssAccountId.getValue(),devId);
					if (null!=r)
						devDescription = r.deviceDescription.split(":")[0]; //$NON-NLS-1$
				}			
				
				String statusMsgColor, statusMsg;
				SecurityRecord secRecord;
				boolean bIsSecurityLocked;
				// Start from the record's current flags as clearable and nothing requestable, then
				// adjust both below.
				byte flagsToClear, flagsToRequest;
				// Two break tags as one string, so the trailing pair can be cut with a single
				// length change.
				String str2BrTags="<br role=\"presentation\"/><br role=\"presentation\"/>";
				
				// if a security record could not be found, create one and save it
				secRecord=SecurityRecordStore.getInstance().getRecord(sReq.userId, devId);
				// Unlike in the command branch, a missing record here is created, seeded with the
				// listener's SMS address and saved straight away.
				if (null == secRecord) {
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2771, 0,
							"no security record exists for device ID "+devId+", so one will be created");					
					secRecord = new SecurityRecord(dbInfo.getTravelerUser(), devId, null, null);
					final Listener existingListener=ListenerStore.getInstance().getRecord(sReq.userId,devId);
					if (null!=existingListener)
						secRecord.setSmsAddress(existingListener.getSmsAddress());
					// Saved at once, so later visits find it.
					SecurityRecordStore.getInstance().saveRecord(secRecord);
				}
				
				// The lock state comes from the record store, not from the flags alone.
				bIsSecurityLocked=SecurityRecordStore.getInstance().isLocked(secRecord);
				flagsToClear=secRecord.getAppFlags();
				// Filled from the device profile below; no profile means none.
				flagsToRequest=0;
				
				// Profile problems only ever shrink the requestable set.
				if (null!=profileAccessor) {
					// determine which wipe actions the device supports
					Document profileDocument=null;
					try {
						// The profile is looked up by the device id under the profile key used for
						// device profiles.
						profileDocument = profileAccessor.getProfileDocument("devprofile", devId);
						if (null!=profileDocument && profileDocument.isValid()) {
							// determine the wipe capability and consequently the flags it supports
							String devPWipeSupport=null;
							// The field may hold a decimal form, so only the part before any dot
							// is kept; 2.0 becomes 2.
							Value val=(new ContentStore()).getField(profileDocument, "devPwipeSupport");
							if (null!=val) {
								devPWipeSupport=val.toString();
								if (null!=devPWipeSupport) {
									// keep only the part of the string before the dot (if it exists)
									final int indexOfDot=devPWipeSupport.indexOf('.');
									// Without a dot, the value is used as it is.
									if (-1!=indexOfDot)
										devPWipeSupport=devPWipeSupport.substring(0, indexOfDot);
								}
							}
							
							// compute the flags 
							if ("1".equals(devPWipeSupport))
								flagsToRequest=7;
							else if ("2".equals(devPWipeSupport))
								flagsToRequest=6;
							else if ("3".equals(devPWipeSupport))
								flagsToRequest=1;
							else if ("4".equals(devPWipeSupport))
								flagsToRequest=2;
							else if ("5".equals(devPWipeSupport))
								flagsToRequest=3;
						}
					} catch (Exception e) {
						// Failure leaves flagsToRequest at 0, so no wipe options are offered.
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetManageSecurity", 2842, 0,
								"could not get the device profile for device "+devId+", so assume that no wipe operations are supported.",e);						
					} finally {
						// The document is always recycled, even after an exception.
						if (null!=profileDocument)
							ContentStore.recycleDominoObject(profileDocument);
					}
				}
					
				// if the device is not locked, allow requesting a deny access
				if (!bIsSecurityLocked)
					flagsToRequest|=8;
				
				// do not offer to clear deny access on a locked device when other flags are set
				if (bIsSecurityLocked && 8!=flagsToClear && 8==(flagsToClear & 8))
					flagsToClear^=8;
				
				// do not offer actions that are already requested
				if (0!=flagsToRequest && 0!=flagsToClear)
					flagsToRequest^=flagsToClear;
				
				// clear unneeded bits defaulted when the data was pulled in if necessary 
				if (2==(flagsToRequest & 2) && 1==(flagsToClear & 1))
					flagsToRequest^=2;
				// Clearable flags holding both bits 1 and 2 keep only bit 1. A request of bit 2 is
				// dropped likewise when clearable bit 1 is set.
				if (2==(flagsToClear & 2) && 1==(flagsToClear & 1))
					flagsToClear^=2;
				// A locked device is never offered the lock request that was added for unlocked
				// devices above.
				if (bIsSecurityLocked && 8==(flagsToRequest & 8))
					flagsToRequest^=8;
				
				// A locked device shows a red status naming the pending action, its request time,
				// the requester and, once executed, the execution time.
				if (bIsSecurityLocked) {
					String flagsPendingStr, requesterStr;
					boolean bFlagsCanBePending;

					// Red for any locked device.
					statusMsgColor="color-red"; // CSS class name
					flagsPendingStr=null;
					// Becomes false only for the deny-access case below.
					bFlagsCanBePending=true;
					// Values 5 and 6 name the combined wipes, and 1, 2 and 4 the single wipes.
					if (flagsToClear==5) {
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_AND_STORAGE_CARD", sReq.userLocale);
					} else if (flagsToClear==6) {
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_AND_STORAGE_CARD", sReq.userLocale);
					} else if (flagsToClear==1)
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE", sReq.userLocale);
					else if (flagsToClear==2)
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION", sReq.userLocale);
					else if (flagsToClear==4)
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_STORAGE_CARD", sReq.userLocale);
					else {
						// deny access is never shown as pending
						flagsPendingStr=MsgResource.getDeviceMessage("ESM_WEB_STR_DENY_ACCESS", sReq.userLocale);
						// Deny access is never described as pending.
						bFlagsCanBePending=false;
					}
					
					// The requester is shown normalized, or as administrator when none is
					// recorded.
					requesterStr=secRecord.getRequesterID();
					if (null!=requesterStr && !requesterStr.isEmpty()) // show the normalized requester address
						requesterStr=StringUtil.normalizeCanonicalAddress(requesterStr);
					else // no requester recorded, so show "administrator"
						requesterStr=MsgResource.getDeviceMessage("ESM_WEB_STR_ADMINISTRATOR", sReq.userLocale);

					// The combined values 5 and 6 use the plural texts, and everything else the
					// singular ones.
					if (/* multiple things are requested */ (flagsToClear==5 || flagsToClear==6)) {
						// A non-zero execution time means the device acknowledged the request.
						if (0L!=secRecord.getTimeExecuted()) {
							// The acknowledged form shows both the request and execution times.
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_PLURAL_ACKNOWLEDGED",
								   sReq.userLocale, 
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())), 
								   requesterStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeExecuted())));
						} else if (bFlagsCanBePending)
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_PLURAL_PENDING",
								   sReq.userLocale,
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())),
								   requesterStr);
						else
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_PLURAL_NOT_PENDING",
								   sReq.userLocale,
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())),
								   requesterStr);
					} else {
						// The singular texts follow the same acknowledged, pending and not-pending
						// order.
						if (0L!=secRecord.getTimeExecuted()) {
							// Includes the execution time just like the plural text.
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_SINGULAR_ACKNOWLEDGED",
								   sReq.userLocale, 
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())), 
								   requesterStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeExecuted())));
						} else if (bFlagsCanBePending)
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_SINGULAR_PENDING",
								   sReq.userLocale,
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())),
								   requesterStr);
						else
							statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_FLAGS_SINGULAR_NOT_PENDING",
								   sReq.userLocale,
								   flagsPendingStr,
								   DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, sReq.userLocale).format(new Date(secRecord.getTimeRequested())),
								   requesterStr);
					}
				} else {
					// An unlocked device is green with the no-actions message.
					statusMsgColor="color-green"; // CSS class name
					// No request time or requester is shown.
					statusMsg=MsgResource.getDeviceMessage("ESM_WEB_043_STATUS_NO_FLAGS", sReq.userLocale);
				}
				
				// device name and description
				sb.append(MsgResource.getServletHTMLMessage
						  ("ESM_WEB_043_DEVICE_NAME_AND_DESCRIPTION", 
						   MsgResource.getDeviceMessage("ESM_WEB_STR_DEVICE_WITH_COLON_WITH_DESCRIPTION_WITH_DEVICE_ID", 
						                                sReq.userLocale, devDescription, devId)));
				
				// status message
				sb.append(MsgResource.getServletHTMLMessage
						  ("ESM_WEB_043_DEVICE_SECTION_TITLE", 
						   MsgResource.getDeviceMessage("ESM_WEB_STR_STATUS", sReq.userLocale)));			
				// The status line uses the colour picked above.
				sb.append(MsgResource.getServletHTMLMessage
						  ("ESM_WEB_043_STATUS", 
						   statusMsgColor,
						   statusMsg));
				
				// request a command, if there should be some commands
				if (0!=flagsToRequest) {
					// Reused for each option, so only its security byte changes between forms.
					ChangeFlags cfRequest;
					cfRequest = new ChangeFlags();
					
					// request a command
					sb.append(MsgResource.getServletHTMLMessage
							  ("ESM_WEB_043_DEVICE_SECTION_TITLE", 
							   MsgResource.getDeviceMessage("ESM_WEB_STR_REQUEST_SECURITY_ACTION", sReq.userLocale)));			
		
					// Combined options come first, then single ones. For example, a requestable
					// set of 7 offers bits 1+4, bits 2+4, then 1, 2 and 4 on their own.
					if (1==(1 & flagsToRequest) && 4==(4 & flagsToRequest)) {
						// The combined value is set directly as 5.
						cfRequest.security=5;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_AND_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_AND_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						// Each option is followed by two breaks; the last pair is cut below.
						sb.append(str2BrTags);
					}
					// The second combined option uses 6 for bits 2 and 4.
					if (2==(2 & flagsToRequest) && 4==(4 & flagsToRequest)) {
						cfRequest.security=6;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_AND_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_AND_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						// Separates this option from the next.
						sb.append(str2BrTags);
					}
					// Single options follow the combined ones, each with its own constant.
					if (1==(1 & flagsToRequest)) {
						cfRequest.security=PushConstants.APP_FLAG_WIPE_DEVICE;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_DESCRIPTION", sReq.userLocale)));
						// Same spacing after each option.
						sb.append(str2BrTags);
					}
					// Application wipe on its own.
					if (2==(2 & flagsToRequest)) {
						cfRequest.security=PushConstants.APP_FLAG_WIPE_APPS;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_DESCRIPTION", sReq.userLocale)));
						// Spacing after each option.
						sb.append(str2BrTags);
					}
					// Storage card wipe is offered after the others.
					if (4==(4 & flagsToRequest)) { // any not-conventional commands (like wipe storage card) can go last
						// Uses the storage card constant on its own.
						cfRequest.security=PushConstants.APP_FLAG_WIPE_STORAGE_CARD;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						// Spacing after each option.
						sb.append(str2BrTags);
					}
					// The deny-access option is offered last.
					if (8==(8 & flagsToRequest)) {
						// Uses the lock constant.
						cfRequest.security=PushConstants.APP_FLAG_LOCK;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsAdd",
								   Utilities.convertBytesTo2CharStrings(cfRequest.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_DENY_ACCESS", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_DENY_ACCESS_DESCRIPTION", sReq.userLocale)));			
						// Spacing after each option.
						sb.append(str2BrTags);
					}
					
					// remove the last two <br/> tags
					if (str2BrTags.length()<sb.length())
						sb.setLength(sb.length()-str2BrTags.length());
				}
		
				// to clear something, there must be a requester ID, and if so, give the user an option to halt a command
				if (0!=flagsToClear && null != secRecord.getRequesterID() && !secRecord.getRequesterID().isEmpty()) {
					ChangeFlags cfClear;
					// Reused like cfRequest.
					cfClear = new ChangeFlags();
					
					// clear a command
					sb.append(MsgResource.getServletHTMLMessage
							  ("ESM_WEB_043_DEVICE_SECTION_TITLE", 
							   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_SECURITY_ACTION", sReq.userLocale)));
					// A combined clear replaces the single clears it covers. For example,
					// clearable 5 offers only the combined clear, while 8 alone offers only clear
					// deny access.
					if (1==(1 & flagsToClear) && 4==(4 & flagsToClear)) {
						// The combined value 5 is set directly.
						cfClear.security=5;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId,
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_DEVICE_AND_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_DEVICE_AND_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						// Spacing after each option.
						sb.append(str2BrTags);
					}
					// The second combined clear, 6.
					if (2==(2 & flagsToClear) && 4==(4 & flagsToClear)) {
						cfClear.security=6;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId,
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_APPLICATION_AND_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_APPLICATION_AND_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						// Spacing after each option.
						sb.append(str2BrTags);
					}
					// Device wipe alone only when bit 4 is not also set.
					if (1==(1 & flagsToClear) && 4!=(4 & flagsToClear)) {
						cfClear.security=PushConstants.APP_FLAG_WIPE_DEVICE;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId,
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_DEVICE", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_DEVICE_DESCRIPTION", sReq.userLocale)));
						// Spacing after each option.
						sb.append(str2BrTags);
					}
					// Application wipe alone only without bit 4.
					if (2==(2 & flagsToClear) && 4!=(4 & flagsToClear)) {
						cfClear.security=PushConstants.APP_FLAG_WIPE_APPS;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId,
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_APPLICATION", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_APPLICATION_DESCRIPTION", sReq.userLocale)));
						// Spacing after each option.
						sb.append(str2BrTags);
					}
					// Storage card clear only when neither bit 1 nor bit 2 is set.
					if (4==(4 & flagsToClear) && 1!=(1 & flagsToClear) && 2!=(2 & flagsToClear)) { // any not-conventional commands (like wipe storage card) can go last
						cfClear.security=PushConstants.APP_FLAG_WIPE_STORAGE_CARD;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_STORAGE_CARD", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_WIPE_STORAGE_CARD_DESCRIPTION", sReq.userLocale)));
						// Spacing after each option.
						sb.append(str2BrTags);
					}
					// Deny-access clear only when no wipe bit is set.
					if (8==(8 & flagsToClear) && 1!=(1 & flagsToClear) && 2!=(2 & flagsToClear) && 4!=(4 & flagsToClear)) {
						cfClear.security=PushConstants.APP_FLAG_LOCK;
						sb.append(MsgResource.getServletHTMLMessage
								  ("ESM_WEB_043_COMMAND", 
								   safeRequestURI,
								   "flagsRemove",
								   Utilities.convertBytesTo2CharStrings(cfClear.toByteArray(false)), 
								   devId, 
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_DENY_ACCESS", sReq.userLocale),
								   MsgResource.getDeviceMessage("ESM_WEB_STR_CLEAR_DENY_ACCESS_DESCRIPTION", sReq.userLocale)));
						// Spacing after each option.
						sb.append(str2BrTags);
					}		
					
					// remove the last two <br/> tags
					if (str2BrTags.length()<sb.length())
						sb.setLength(sb.length()-str2BrTags.length());
				}
				
				// write out an empty line
				sb.append("<br role=\"presentation\"/>");
			}
			
			// provide the generic HTML for the bottom of the page 
			appendGenericPost(sb, sReq, "getManageSecurity"/*set up the form to invoke this command when submitted*/);	
	
			// translate the HTML string to bytes in the response object
			WorkManager.getBytesSafe(sRes, sb.toString(), "text/html; charset=UTF-8", "text/html");

			// Runs only in the enabled branch, since the disabled one sets 400 itself.
			checkForMissingBody(sReq,sRes);
        } else {
        	// translate the HTML string to bytes in the response object
        	WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale), "text/html; charset=UTF-8", "text/html");
        	// Disabled, or no devices: the reply is a bare message with status 400.
        	sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE",
        			"getManageSecurity is disabled"); //$NON-NLS-1$ //$NON-NLS-2$
        	// Uses the servlet constant for 400.
        	sRes.status=HttpServletResponse.SC_BAD_REQUEST;
        }
	}

	/**
	 * Appends the shared page head. Text direction, language, charset, localized titles, the HTML
	 * root (three times) and any extra meta tags fill the template.
	 */
	private void appendGenericPre(StringBuilder sb, NTSServletRequestSerializable sReq, String titleAppend, String meta) {
		// Left to right by default.
		String dir = "ltr";
		// Right to left only when the locale equals the Arabic or Hebrew locale exactly.
		if (SyncLocale.ARABIC.equals(sReq.userLocale) || SyncLocale.HEBREW.equals(sReq.userLocale))
			dir = "rtl";
		
		// The html lang value.
		String lang;
		// Any Hebrew locale is reported with the plain language code "he"
		if (SyncLocale.HEBREW.getLanguage().equals(sReq.userLocale.getLanguage())) {
			// Any Hebrew-language locale is reported as he, whatever its country.
			lang = "he";
		} else {
			// Other locales use their string form with underscores turned into hyphens, so pt_BR
			// becomes pt-BR.
			lang = sReq.userLocale.toString().replaceAll("_", "-");
		}
		// Read once and reused for the three root slots.
		String htmlRoot = getSafeHTMLRoot();
		// The meta argument lands in the head, which is how handleGet adds its refresh redirect.
		sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_PRE"
				,dir
				,lang
				,"UTF-8"
				,MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_WITH_TITLE",sReq.userLocale, titleAppend) // title
				,htmlRoot
				,htmlRoot
				,meta
				,htmlRoot
				,MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER",sReq.userLocale) // title2
				));
	}

	/**
	 * Appends the shared footer: last-updated time, server info, a refresh link that re-submits
	 * actionStr, and a home link.
	 */
	private void appendGenericPost(StringBuilder sb, NTSServletRequestSerializable sReq, String actionStr) {
		// The refresh and home links both use this URI.
		String safeRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
		// The template takes these values in a fixed order.
		sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST"
				,MsgResource.getDeviceMessage("ESM_WEB_STR_LAST_UPDATED_WITH_DATE",sReq.userLocale
						, DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL, sReq.userLocale).format(new Date())) // lastupdated.text
				,getFooterServerInfo(true, sReq, true, true, true) //serversInfo
				,safeRequestURI // link
				,actionStr
				, MsgResource.getDeviceMessage("ESM_WEB_STR_REFRESH",sReq.userLocale) // refresh
				,safeRequestURI // home link
				, MsgResource.getDeviceMessage("ESM_WEB_STR_NOTES_TRAVELER_USER_HOME_PAGE",sReq.userLocale) // home title
				));

	}

	/**
	 * Protect against cross-frame scripting by setting the X-Frame-Options header
	 * @param sRes - response serializable object
	 */
	private void protectAgainstXFSAttacks(NTSServletResponseSerializable sRes) {
        // The configured value goes out unchanged as the header.
        String headerValue =
                Configuration.NTS_SERVLET_HEADER_X_FRAME_OPTIONS.getString();
        // An empty value turns the header off.
        if (headerValue.isEmpty()) {
        	return; // feature disabled => do not write header
        }

        // Overwrites any earlier value of this header.
        sRes.setHeader("X-Frame-Options", headerValue);
	}

	/**
	 * Check to see if both Body and BodyDoc are null with a success status. If so then
	 * report an error, change the status to 500 and ask not to fail over
	 * 
	 * @param sReq
	 * @param sRes
	 */
	private void checkForMissingBody(
			NTSServletRequestSerializable sReq, 
			NTSServletResponseSerializable sRes) {

		// Both bodies missing with status 200 means a page was never produced. It becomes a 500
		// with an error header naming the command and the ignore-failover marker. Any other status
		// is left alone.
		if (null == sRes.body && null == sRes.bodyDoc && 200 == sRes.status) {
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE",
					"Body and BodyDoc are both null with a non-error status for command "+sReq.command);
			// 500 replaces the 200 that would have gone out empty.
			sRes.status = 500;
			// Marks the error so it does not trigger failover.
			TravelerServletUtil.addXIgnoreFailover(sRes, true);
		}
	}

	/**
	 * Get the footer information that provides version information
	 * about Traveler, Domino and the external URL
	 * 
	 * @param bCheckINIFlag - if true then only include if the notes.ini variable is true
	 * @param sReq - request serializable object
	 * @param bIncludeTraveler - if true then include Notes Traveler version
	 * @param bIncludeDomino - if true then include Domino version
	 * @param bIncludeExternalURL - if true then include the external URL
	 * @return the footer HTML, or an empty string if disabled
	 */
	private String getFooterServerInfo(
			boolean bCheckINIFlag,
			NTSServletRequestSerializable sReq, 
			boolean bIncludeTraveler, 
			boolean bIncludeDomino, 
			boolean bIncludeExternalURL) {

		// Callers that pass true let the ini setting switch the whole footer off. The console
		// passes false so it always shows server info.
		if (bCheckINIFlag) {
			// Read only when the check applies.
			boolean bInclude = Configuration.NTS_SERVLET_WEB_FOOTER_INCLUDES_SERVER_INFO.getBoolean();
			// An empty string leaves the template's slot blank.
			if (!bInclude) return "";
		}
		// Holds up to three lines of server information.
		StringBuilder sb = new StringBuilder(1024);
		// The version line adds the host name when one is known.
		if (bIncludeTraveler) {
			// Null or empty picks the text without a host name.
			String fullHostname = DominoConfig.getFullHostname();
			if (null == fullHostname || fullHostname.isEmpty()) {
				sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_SERVER_INFORMATION"
						,MsgResource.getDeviceMessage(
						"ESM_WEB_STR_NOTES_TRAVELER_VERSION_WITH_VERSION",sReq.userLocale, Version.getVersionWithoutBuild(),Version.getBuildLevel())
						));
			} else {
				sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_SERVER_INFORMATION"
						,MsgResource.getDeviceMessage(
						"ESM_WEB_STR_NOTES_TRAVELER_VERSION_WITH_VERSION_AND_HOST_NAME",sReq.userLocale, Version.getVersionWithoutBuild(),Version.getBuildLevel(),fullHostname)
						));
			}
		}
		// The platform line names the Domino version and OS. It adds the processor count when
		// known and a VM marker when isRunningOnVM returns 1, giving four message variants.
		if (bIncludeDomino) {
			String numberProcessors = Version.getNumberOfProcessors();
			// Only 1 counts as running on a VM; any other value picks the plain variants.
			int isRunningOnVM = Version.isRunningOnVM(true);
			// A missing processor count picks the texts without it.
			if (null != numberProcessors && !numberProcessors.isEmpty()) {
				// Report the number of processors
				if (1 == isRunningOnVM) {
					// VM variant with the processor count.
					sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_SERVER_INFORMATION"
							,MsgResource.getDeviceMessage(
							"ESM_WEB_STR_DOMINO_VERSION_WITH_DOMINO_PLATFORM_WITH_OS_VM_PROCESSORS",sReq.userLocale, Version.getDominoVersion(),Version.getDominoOS(),numberProcessors)
							));
				} else {
					// Non-VM variant with the processor count.
					sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_SERVER_INFORMATION"
							,MsgResource.getDeviceMessage(
							"ESM_WEB_STR_DOMINO_VERSION_WITH_DOMINO_PLATFORM_WITH_OS_PROCESSORS",sReq.userLocale, Version.getDominoVersion(),Version.getDominoOS(),numberProcessors)
							));
				}
			} else {
				// The same VM choice without a processor count.
				if (1 == isRunningOnVM) {
					// VM variant without processors.
					sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_SERVER_INFORMATION"
							,MsgResource.getDeviceMessage(
							"ESM_WEB_STR_DOMINO_VERSION_WITH_DOMINO_PLATFORM_WITH_OS_VM",sReq.userLocale, Version.getDominoVersion(),Version.getDominoOS())));
				} else {
					// Plain variant without processors.
					sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_SERVER_INFORMATION"
							,MsgResource.getDeviceMessage(
							"ESM_WEB_STR_DOMINO_VERSION_WITH_DOMINO_PLATFORM_WITH_OS",sReq.userLocale, Version.getDominoVersion(),Version.getDominoOS())));
				}
			}
		}
		// The external URL fills both the link target and its displayed text.
		if (bIncludeExternalURL) {
			// Whatever the configuration returns is used as both values.
			String extUrl = DominoConfig.getExternalURL(sReq);
			sb.append(MsgResource.getDeviceMessage("ESM_WEB_STR_EXTERNAL_URL",sReq.userLocale
					, MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_EXTERNAL_URL"
							,extUrl // url
							, extUrl))); // urlDisplay

			// Ends the footer information with a break.
			sb.append("<br role=\"presentation\"/>");
		}
		// Empty when nothing was included.
		return sb.toString();
	}

	/**
	 * See if the login user of the given database info has remote admin access to the server
	 * 
	 * @param dbInfo
	 * @return true if the user has access otherwise false (or if any error occurs)
	 */
	private boolean verifyAdminRights(DominoDBInfo dbInfo) {
		// False unless the server confirms access.
		boolean bAccess = false;
		// Under unit tests every caller is treated as an admin.
		if (MainTaskUtil.runningJunit) return true; // skip the check when running under unit tests
		if (null == dbInfo || null == dbInfo.getLoginUserCN()) 
			return false;
		// Without a login common name there is nothing to check, so the result is false.
		try {
			// Asks the server named by the full server user name whether this login may use remote
			// admin.
			DominoServer domServer = new DominoServer(DominoConfig.getFullServerUserName());
			// Remote admin access on the server is what grants admin rights in these pages.
			bAccess = domServer.checkServerAccess(dbInfo.getLoginUserCN(), ServerAccess.REMOTE_ADMIN);
		} catch (NotesException notesEx) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet",
						"WorkManager_WebPages", "verifyAdminRights",
						3413, 0,
						notesEx.toString()+" accessing server ("+DominoConfig.getFullServerUserName()+") for user: "+dbInfo,
						notesEx);
		}
		// A Notes error leaves this false, after logging it.
		return bAccess;
	}

    /**
     * Runs a tell command sent through the web pages: picks the admin add-in for the command,
     * runs it with the caller's locale and parameters, and appends the captured output to returnBuffer.
     */
    private int executeTellCommand(final NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes,
            final String userId, final boolean hasAdminRights, StringBuilder returnBuffer) {
        // Stays 0 unless the command sets it, or becomes 4 for a failure handled here.
        int rc = 0;
        // Collects everything the command prints.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream printS = null;
        try {
            // Prints in UTF-8, so the safeGetUTF8String decode at the end matches.
            printS = new PrintStream(out, false, "UTF-8");
        } catch (final UnsupportedEncodingException uee) {
            //It should not happen, if it did, write the message with the default encoding.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3446, 0, uee);
            }
            // Uses the default encoding after the logged UTF-8 failure.
            printS = new PrintStream(out);
        }
        // Parameters arrive HTML-escaped and are unescaped before any use.
        String parametersUnescaped = null == sReq.parameters ? null : StringEscapeUtils.unescapeHtml(sReq.parameters);
        // Logs the unescaped parameters.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3455, 0, "Executing command " + sReq.command + " for device " + sReq.deviceId + " and user " + userId + " with unescaped parameters '" + parametersUnescaped + "' and isFormatXML=" + sReq.isFormatXML());
        }
        // Set aside for the run and registered again in finally, like the other command paths.
        Connection connectionSaved = null;
        try {
            // The same key rule as elsewhere: the response's key, or one calculated from its
            // fields.
            connectionSaved = ConnectionManager.getInstance().getConnection(sRes.action, sRes.userId,
                    null != sRes.connectionKey && !sRes.connectionKey.isEmpty() ? sRes.connectionKey :
                    ConnectionManager.calculateConnectionKey(sRes.userId, sRes.deviceId, sRes.deviceType, sRes.action,
                    sRes.command, sRes.collectionId, sRes.clientId));
            // Admins get the console's locale, so output matches the console; users get their own.
            final Locale locale;
            // The console locale for admins.
            if (hasAdminRights) {
                locale = CommandList.getConsoleLocale();
            } else {
                // The request's locale for everyone else.
                locale = sReq.userLocale;
            }
            // An admin using XML format can run any command the add-in list knows, plus the two
            // console passthroughs DominoSet and DominoShow. Everyone else goes through the fixed
            // command table below.
            if (hasAdminRights && sReq.isFormatXML()) {
                //clear the Dispatch thread data so that it gets rebuilt
                Dispatch.destroyDispatchThreadData();
                // DominoSet sends SET with the parameters to the server console and waits for the
                // new value.
                if ("DominoSet".equalsIgnoreCase(sReq.command) && null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                    try {
                        // A server object with a null name.
                        final DominoServer server = new DominoServer(null);
                        // CRLF goes first, then SET and the parameters.
                        server.sendConsoleCommand(ISyncConstants.CRLF + "SET " + parametersUnescaped);
                        // Tells the code after the wait whether a final refresh is still needed.
                        boolean isConfigurationRefreshedWithNewValue = false;
                        try {
                            // The key starts after the first " NTS_" (5 characters, space
                            // included) and ends at the next equals sign. For example, CONFIG
                            // NTS_FOO=1 gives key NTS_FOO and value 1, and an empty value after
                            // the equals sign leaves value null.
                            final int indexSpace = parametersUnescaped.indexOf(" NTS_");
                            Configuration configObj = null;
                            String value = null;
                            // Without " NTS_", no key is parsed, and the full fixed wait applies.
                            if (-1 != indexSpace) {
                                final int indexEquals = parametersUnescaped.indexOf('=', indexSpace + 5);
                                // Without an equals sign after the key, the same full wait
                                // applies.
                                if (-1 != indexEquals) {
                                    // The key is upper-cased for the enum lookup.
                                    final String key = parametersUnescaped.substring(indexSpace + 1, indexEquals).toUpperCase(Locale.ENGLISH);
                                    try {
                                        // A key that is not a Configuration constant throws. For
                                        // keys containing _EXT_ this is logged as expected at fine
                                        // level, and anything else as an error.
                                        configObj = Configuration.valueOf(key);
                                        // Only text after the equals sign becomes the value.
                                        if (indexEquals + 1 < parametersUnescaped.length()) {
                                            value = parametersUnescaped.substring(indexEquals + 1);
                                        }
                                    } catch (final IllegalArgumentException iae) {
                                        // The _EXT_ case is logged at fine level only.
                                        if (key.contains("_EXT_")) {
                                            if (XLog.isLoggable(XLog.FINE)) {
                                                XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3518, 0,
                                                        "Exception trying to find the Configuration object associated with \"SET " + parametersUnescaped + "\", but this is expected when setting the children of EXT values.  We can't find the object for these _EXT_ values, so we will just have to wait for the full " + Configuration.NTS_DEBUG_DOMINO_SET_WAIT_TIME.getNotesIniName() + " time.");
                                            }
                                        } else if (XLog.isLoggable(XLog.SEVERE)) {
                                            // Other unknown keys are logged as errors.
                                            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3525, 0, "Exception trying to find the Configuration object associated with \"SET " + parametersUnescaped + "\"", iae);
                                        }
                                    }
                                }
                            }
                            // Unknown keys wait the full configured time, because there is nothing
                            // to poll.
                            if (null == configObj) {
                                // Sleeps the whole configured wait.
                                Thread.sleep(Configuration.NTS_DEBUG_DOMINO_SET_WAIT_TIME.getLong());
                            } else {
                                // Polling starts here.
                                final long timeStart = System.currentTimeMillis();
                                // Polls every 200 ms until the wait time runs out or a quit is
                                // requested. It stops early when the refreshed value equals the
                                // sent value (case-insensitive), or, with no value sent, when the
                                // setting is back at its default.
                                while (Configuration.NTS_DEBUG_DOMINO_SET_WAIT_TIME.getLong() > System.currentTimeMillis() - timeStart) {
                                    // Stops waiting if the server is quitting.
                                    if (Dispatch.isQuitRequested(false)) {
                                        break;
                                    }
                                    // Refreshes so the value read next is current.
                                    Configuration.refresh(true);//get the new value
                                    // Without a value, success means the setting is back at its
                                    // default.
                                    if (null == value) {
                                        if (configObj.isDefaultValue()) {
                                            isConfigurationRefreshedWithNewValue = true;
                                            break;
                                        }
                                    } else {
                                        // Compared as text, ignoring case.
                                        if (value.equalsIgnoreCase(configObj.getValue().toString())) {
                                            isConfigurationRefreshedWithNewValue = true;
                                            break;
                                        }
                                    }
                                    // 200 ms between polls.
                                    Thread.sleep(200L);//every 200 ms
                                }
                            }
                        } catch (final InterruptedException ie) {
                            //can ignore
                        } catch (final Exception e) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3571, 0, "Exception trying to \"SET " + parametersUnescaped + "\"", e);
                            }
                        }
                        // Printed whether or not the new value was seen in time.
                        printS.print("\"SET " + parametersUnescaped + "\" completed.");
                        if (XLog.isLoggable(XLog.INFO)) {
                            // Also logged at info level.
                            XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3575, 0, "\"SET " + parametersUnescaped + "\" completed.");
                        }
                        // If polling never saw the value, one last refresh still picks it up,
                        // unless a quit is in progress.
                        if (!isConfigurationRefreshedWithNewValue && !Dispatch.isQuitRequested()) {
                            Configuration.refresh(true);//get the new value
                        }
                    } catch (final NotesException ex) {
                        // A Notes error sending the command gives return code 4.
                        rc = 4;
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3584, 0, "Error running DominoSet for " + parametersUnescaped, ex);
                        }
                    }
                } else if ("DominoShow".equalsIgnoreCase(sReq.command) && null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                    // DominoShow sends SHOW and then waits a fixed time. The console's answer is
                    // not captured; the output is only the completed line.
                    try {
                        final DominoServer server = new DominoServer(null);
                        // CRLF goes first, as for SET.
                        server.sendConsoleCommand(ISyncConstants.CRLF + "SHOW " + parametersUnescaped);
                        try {
                            // Sleeps the configured wait.
                            Thread.sleep(Configuration.NTS_DEBUG_DOMINO_SHOW_WAIT_TIME.getLong());
                        } catch (final InterruptedException ie) {
                            //can ignore
                        }
                        // Printed once the wait ends.
                        printS.print("\"SHOW " + parametersUnescaped + "\" completed.");
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3610, 0, "\"SHOW " + parametersUnescaped + "\" completed.");
                        }
                    } catch (final NotesException ex) {
                        // Same return code 4 on a Notes error.
                        rc = 4;
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3615, 0, "Error running DominoShow for " + parametersUnescaped, ex);
                        }
                    }
                } else {
                    // If the full command is not found, the word after its last space is tried.
                    // For example, a command ending in " Stat" looks up Stat.
                    AbstractAddinCommand addinCmd = CommandList.findCommand(sReq.command);
                    if (null == addinCmd) {
                        // Without a space there is no second try.
                        final int indexLastSpace = sReq.command.lastIndexOf(' ');
                        if (-1 != indexLastSpace) {
                            addinCmd = CommandList.findCommand(sReq.command.substring(indexLastSpace).trim());
                        }
                    }
                    // A fresh instance per call, so audit, timeout and parameters are set on a
                    // separate object from the one CommandList returned.
                    AbstractAddinCommand workingAddin = null;
                    if (null != addinCmd) {
                        try {
                            // A failure to create the instance is logged at info level and leads
                            // to the invalid-command reply.
                            workingAddin = (AbstractAddinCommand) addinCmd.getClass().newInstance();
                        } catch (final IllegalAccessException illegalAccessEx) {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3641, 0, illegalAccessEx);
                            }
                        } catch (final InstantiationException instantiationEx) {
                            if (XLog.isLoggable(XLog.INFO)) {
                                XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3645, 0, instantiationEx);
                            }
                        }
                    }
                    if (null != workingAddin) {
                        //commands run from the web pages are not written to the audit log
                        workingAddin.disableAudit();
                        // busySignalTimeout is in seconds, so 30 becomes a 30000 ms timeout; 0 or
                        // less keeps the add-in's default.
                        if (sReq.busySignalTimeout > 0) {//busySignalTimeout is sent in seconds, setTimeoutInMillis is in milliseconds
                            workingAddin.setTimeoutInMillis(sReq.busySignalTimeout * 1000L);
                        }
                        // The full query is the command, then a space and the parameters when
                        // there are any.
                        final StringBuilder qBuffer = new StringBuilder();
                        qBuffer.append(sReq.command);
                        if (null != parametersUnescaped) {
                            qBuffer.append(" ");
                            qBuffer.append(parametersUnescaped);
                        }
                        try {
                            // The add-in gets the same query both as parsed parameters and as its
                            // command buffer.
                            workingAddin.setParameters(new AddinParameters(qBuffer.toString()));
                            rc = workingAddin.execute(qBuffer, locale, printS, sReq.format);
                        } catch (final Exception e) {
                            // An exception is logged and the return code stays 0.
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3672, 0, e);
                            }
                        }
                    } else {
                        // Return code 4 with an invalid-command message when no add-in could be
                        // found or created.
                        rc = 4;
                        printS.print("Invalid command (" + sReq.command + ") or not authorized to run the command.");
                    }
                }
            } else {
                // The fixed command table. Each entry adds the words its add-in expects, usually
                // the device id and then the target user. Active, Users, StatShow, StatClear and
                // BannedDoc need admin rights. Move is tied to the caller's own id for non-admins.
                AbstractAddinCommand workingAddin = null;
                // Starts from the command name as sent.
                final StringBuilder sbCmd = new StringBuilder(sReq.command);
                try {
                    // Dump takes just the user id.
                    if ("Dump".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(userId);
                        DumpUser dumpUser = new DumpUser();
                        workingAddin = dumpUser;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        dumpUser.disableAudit();
                        dumpUser.setShowServerNameInMsg(true);
                        rc = dumpUser.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("User".equalsIgnoreCase(sReq.command) || (null != new ShowUser().getAliasName() && new ShowUser().getAliasName().equalsIgnoreCase(sReq.command))) {
                        sbCmd.append(" ").append(userId);
                        final StringBuilder friendlyDeviceStatus = new StringBuilder(256);
                        ShowUser showUser = new ShowUser();
                        workingAddin = showUser;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        rc = showUser.executeForServlet(sbCmd, locale, printS, friendlyDeviceStatus, false, sReq.format);
                    } else if ("ClearCacheUser".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append("User");
                        sbCmd.append(" ").append(userId);
                        ClearCache clearCache = new ClearCache();
                        workingAddin = clearCache;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        clearCache.disableAudit();
                        rc = clearCache.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("ClearAnchors".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        ClearAnchors clearAnchors = new ClearAnchors();
                        workingAddin = clearAnchors;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        clearAnchors.disableAudit();
                        rc = clearAnchors.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("DeleteProfile".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(userId);
                        DeleteDeviceProfile deleteDeviceProfile = new DeleteDeviceProfile();
                        workingAddin = deleteDeviceProfile;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        deleteDeviceProfile.disableAudit();
                        rc = deleteDeviceProfile.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("Reset".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        ResetUser resetUser = new ResetUser();
                        workingAddin = resetUser;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        resetUser.disableAudit();
                        rc = resetUser.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("Delete".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        DeleteUser deleteUser = new DeleteUser();
                        workingAddin = deleteUser;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        deleteUser.disableAudit();
                        rc = deleteUser.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("StopSync".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        StopSync stopSync = new StopSync();
                        workingAddin = stopSync;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        stopSync.disableAudit();
                        rc = stopSync.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("AdminDataDelete".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append("Delete");
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        AdminData adminData = new AdminData();
                        workingAddin = adminData;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        adminData.disableAudit();
                        rc = adminData.execute(sbCmd, locale, printS, sReq.format);
                    } else if (sReq.command.length() > "Policy".length() + "Set".length() && "PolicySet".equalsIgnoreCase(sReq.command.substring(0, "Policy".length() + "Set".length()))) {
                        String cmdOptions = sReq.command.substring("Policy".length() + "Set".length());
                        int indexOfDelim = cmdOptions.indexOf(" ");
                        // Cuts the option at the first space.
                        if (-1 < indexOfDelim) {
                            cmdOptions = cmdOptions.substring(0, indexOfDelim);
                        }
                        sbCmd.append(" ").append("Set");
                        sbCmd.append(" ").append(cmdOptions);
                        sbCmd.append(" ").append(userId);
                        Policy policy = new Policy();
                        workingAddin = policy;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        policy.disableAudit();
                        rc = policy.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("PushStatus".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append("Status");
                        sbCmd.append(" ").append(userId);
                        Push push = new Push();
                        workingAddin = push;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        push.disableAudit();
                        rc = push.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("RemoveDeleteStubs".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append(userId);
                        RemoveDeleteStubs removeDeleteStubs = new RemoveDeleteStubs();
                        workingAddin = removeDeleteStubs;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        removeDeleteStubs.disableAudit();
                        rc = removeDeleteStubs.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("SecurityDelete".equalsIgnoreCase(sReq.command)) {
                        sbCmd.append(" ").append("Delete");
                        sbCmd.append(" ").append(sReq.deviceId);
                        sbCmd.append(" ").append(userId);
                        Security security = new Security();
                        workingAddin = security;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        security.disableAudit();
                        rc = security.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("Active".equalsIgnoreCase(sReq.command) && hasAdminRights) {
                        ShowActive showActive = new ShowActive();
                        workingAddin = showActive;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        showActive.disableAudit();
                        rc = showActive.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("Users".equalsIgnoreCase(sReq.command) && hasAdminRights) {
                        if (null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                            sbCmd.append(" ").append(parametersUnescaped);
                        }
                        ShowUsers showUsers = new ShowUsers();
                        workingAddin = showUsers;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        showUsers.disableAudit();
                        rc = showUsers.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("StatShow".equalsIgnoreCase(sReq.command) && hasAdminRights) {
                        sbCmd.append(" ").append("Show");
                        if (null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                            sbCmd.append(" ").append(parametersUnescaped);
                        }
                        Stat stat = new Stat();
                        workingAddin = stat;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        stat.disableAudit();
                        rc = stat.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("StatClear".equalsIgnoreCase(sReq.command) && hasAdminRights) {
                        sbCmd.append(" ").append("Clear");
                        if (null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                            sbCmd.append(" ").append(parametersUnescaped);
                        }
                        Stat stat = new Stat();
                        workingAddin = stat;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        stat.disableAudit();
                        rc = stat.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("Move".equalsIgnoreCase(sReq.command)) {//move BVT home either user or parameters
                        sbCmd.append(" ").append("BVT").append(" ").append("Home");
                        if (!hasAdminRights) {
                            sbCmd.append(" ").append(userId);
                        } else if (null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                            sbCmd.append(" ").append(parametersUnescaped);
                        }
                        MoveUser moveUser = new MoveUser();
                        workingAddin = moveUser;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        moveUser.disableAudit();
                        rc = moveUser.execute(sbCmd, locale, printS, sReq.format);
                    } else if ("BannedDoc".equalsIgnoreCase(sReq.command) && hasAdminRights) {
                        if (null != parametersUnescaped && !parametersUnescaped.isEmpty()) {
                            sbCmd.append(" ").append(parametersUnescaped);
                        }
                        BannedDoc bannedDoc = new BannedDoc();
                        workingAddin = bannedDoc;
                        workingAddin.setParameters(new AddinParameters(sbCmd.toString()));
                        bannedDoc.disableAudit();
                        rc = bannedDoc.execute(sbCmd, locale, printS, sReq.format);
                    } else {
                        // Anything else, including an admin-only command run by a non-admin, gives
                        // return code 4 and an invalid-command message.
                        rc = 4;
                        printS.print("Invalid command (" + sReq.command + ") or not authorized to run the command.");
                    }
                } catch (final Exception e) {
                    // An exception from an add-in is logged and the return code stays at its last
                    // value.
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3923, 0, e);
                    }
                }
            }
        } finally {
            // Runs whether or not the command threw.
            if (null != connectionSaved) {
                // A connection that cannot be registered again is shut down.
                if (!ConnectionManager.getInstance().registerConnection(connectionSaved)) {
                    connectionSaved.shutdown(true);
                }
            }
        }
        // Decoded as UTF-8 to match the print stream.
        final byte[] statusBytes = out.toByteArray();
        // This text is both logged and returned.
        final String getCmdMsg = StringUtil.safeGetUTF8String(statusBytes);
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager_WebPages", "executeTellCommand", 3939, 0, "Command " + sReq.command + " for device " + sReq.deviceId + " and user " + userId + " returning code " + rc + " and result:" + ISyncConstants.CRLF + getCmdMsg);
        }
        // Appended to the caller's buffer; the return code comes back separately.
        returnBuffer.append(getCmdMsg);
        return rc;
    }

    /**
     * Returns the localized label for the five commands with labelled buttons. Any other command,
     * in any case, is returned unchanged, and null comes back as null.
     */
    public static String getTranslatedCommand(Locale locale,String commandString) {
    	if ("Dump".equalsIgnoreCase(commandString)) return MsgResource.getDeviceMessage("ESM_WEB_STR_DUMP", locale);
    	else if ("User".equalsIgnoreCase(commandString)) return MsgResource.getDeviceMessage("ESM_WEB_STR_SHOW", locale);
    	else if ("Reset".equalsIgnoreCase(commandString)) return MsgResource.getDeviceMessage("ESM_WEB_STR_RESET", locale);
    	else if ("Delete".equalsIgnoreCase(commandString)) return MsgResource.getDeviceMessage("ESM_WEB_STR_DELETE", locale);
    	else if ("StopSync".equalsIgnoreCase(commandString)) return MsgResource.getDeviceMessage("ESM_WEB_STR_STOP_SYNC", locale);
        else return commandString;
    }

	/**
	 * Works out the URI for the page that the embedded devices will return the user to.
	 * <ul>
	 *  <li>If an external server URL is configured and it has a non-empty path, that path is returned.</li>
	 *  <li>Otherwise the safe form of <tt>reqURI</tt> is returned.</li>
	 * </ul>
	 * 
	 * @param sReq The NTS Serializable request object.
	 * @param reqURI The request URI to fall back on.
	 * @return the path of the external server URL, or the safe value of the request URI.
	 * @see DominoConfig#getSafeURLValue(String)
	 */
	String getSafeRequestURI(NTSServletRequestSerializable sReq, String reqURI) {
        // getting server url with schema (i.e., http or https) and host and port if provided.
        String externalURL = DominoConfig.getExternalURL(sReq);
        // A configured external URL with a non-empty path wins, because links must use the path
        // clients reach the server by. A URL with no path, a malformed URL (logged) or no URL
        // falls back to the safe form of reqURI.
        if (null != externalURL && !externalURL.isEmpty()) {
            // use the path of the external server url if it has one.
            try {
                // Only the path is taken, without host or port, so the result stays a relative
                // link.
                URL externalServerURL = new URL(externalURL);
                String subStrHostPath = externalServerURL.getPath();
                if (null != subStrHostPath && !subStrHostPath.isEmpty()) {
                    // reqURI is ignored when the external path is used.
                    return subStrHostPath;
                }
            } catch (MalformedURLException ex) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "getSafeRequestURI", 4011, 0, "External Server URL (" + externalURL + ") is malformed, so the request URI will be used instead", ex);
                }
            }
        }
        // The fallback goes through DominoConfig.getSafeURLValue.
        return DominoConfig.getSafeURLValue(reqURI);
	}

	public String getSafeHTMLRoot() {
		// The configured root that prefixes download links and the page's resource paths.
		String externalHTMLRoot = Configuration.NTS_EXTERNAL_HTML_ROOT_URL.getString();
		if(null != externalHTMLRoot && 1 <= externalHTMLRoot.length()) {
			// Drops one trailing slash, so a root ending in // keeps one; an unset or empty root
			// gives the empty string, which makes links server-relative.
			if(externalHTMLRoot.endsWith("/")) {
				return externalHTMLRoot.substring(0, externalHTMLRoot.length() - 1);
			} else {
				return externalHTMLRoot;
			}
		} else {
			return "";
		}
	}
	
}
