package com.pelrara.sync.servlet;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Version;
import java.text.DateFormat;
import java.util.Date;
import lotus.domino.NotesException;
import lotus.notes.addins.DominoServer;
import lotus.notes.addins.ServerAccess;

public class WorkManager_WebPages {

	/**
	 * Builds the page head, choosing text direction and the language tag from the request locale.
	 */
	private void appendGenericPre(StringBuilder sb, NTSServletRequestSerializable sReq, String titleAppend, String meta) {
		String dir = "ltr";
		// Arabic and Hebrew are the only locales laid out right-to-left; all others are
		// left-to-right.
		if (SyncLocale.ARABIC.equals(sReq.userLocale) || SyncLocale.HEBREW.equals(sReq.userLocale))
			dir = "rtl";
		
		String lang;
		// Any Hebrew locale is reported with the plain language code "he"
		if (SyncLocale.HEBREW.getLanguage().equals(sReq.userLocale.getLanguage())) {
			lang = "he";
		} else {
			// The HTML lang attribute takes hyphens, so "en_US" becomes "en-US".
			lang = sReq.userLocale.toString().replaceAll("_", "-");
		}
		// The same root value fills three slots of the template, so it is computed once here.
		String htmlRoot = getSafeHTMLRoot();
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

	private void appendGenericPost(StringBuilder sb, NTSServletRequestSerializable sReq, String actionStr) {
		// The request URI serves as both the refresh link and the home link, so it is made safe
		// once and reused.
		String safeRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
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
        String headerValue =
                Configuration.NTS_SERVLET_HEADER_X_FRAME_OPTIONS.getString();
        // An empty configured value turns the header off entirely; a non-empty value is sent
        // exactly as configured.
        if (headerValue.isEmpty()) {
        	return; // feature disabled => do not write header
        }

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

		// Only a 200 status with no body at all is rewritten; non-200 statuses and responses with
		// either body set pass through unchanged.
		if (null == sRes.body && null == sRes.bodyDoc && 200 == sRes.status) {
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE",
					"Body and BodyDoc are both null with a non-error status for command "+sReq.command);
			// The status is changed to 500 after the error header is written, so the message
			// travels with the failed response.
			sRes.status = 500;
			// The failover-suppression header keeps the client from retrying this same request
			// against another server.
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

		// With bCheckINIFlag false, the footer is built whatever the configuration flag says.
		if (bCheckINIFlag) {
			boolean bInclude = Configuration.NTS_SERVLET_WEB_FOOTER_INCLUDES_SERVER_INFO.getBoolean();
			// Disabled footers return an empty string, so callers can append the result without a
			// check.
			if (!bInclude) return "";
		}
		StringBuilder sb = new StringBuilder(1024);
		if (bIncludeTraveler) {
			String fullHostname = DominoConfig.getFullHostname();
			// A null or empty host name selects the message variant that has no host name
			// parameter.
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
		if (bIncludeDomino) {
			String numberProcessors = Version.getNumberOfProcessors();
			// Only a result of exactly 1 selects the VM wording; every other value gets the plain
			// wording.
			int isRunningOnVM = Version.isRunningOnVM(true);
			// A null or empty processor count selects the message variants that leave the count
			// out.
			if (null != numberProcessors && !numberProcessors.isEmpty()) {
				// Report the number of processors
				if (1 == isRunningOnVM) {
					sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_SERVER_INFORMATION"
							,MsgResource.getDeviceMessage(
							"ESM_WEB_STR_DOMINO_VERSION_WITH_DOMINO_PLATFORM_WITH_OS_VM_PROCESSORS",sReq.userLocale, Version.getDominoVersion(),Version.getDominoOS(),numberProcessors)
							));
				} else {
					sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_SERVER_INFORMATION"
							,MsgResource.getDeviceMessage(
							"ESM_WEB_STR_DOMINO_VERSION_WITH_DOMINO_PLATFORM_WITH_OS_PROCESSORS",sReq.userLocale, Version.getDominoVersion(),Version.getDominoOS(),numberProcessors)
							));
				}
			} else {
				if (1 == isRunningOnVM) {
					sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_SERVER_INFORMATION"
							,MsgResource.getDeviceMessage(
							"ESM_WEB_STR_DOMINO_VERSION_WITH_DOMINO_PLATFORM_WITH_OS_VM",sReq.userLocale, Version.getDominoVersion(),Version.getDominoOS())));
				} else {
					sb.append(MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_SERVER_INFORMATION"
							,MsgResource.getDeviceMessage(
							"ESM_WEB_STR_DOMINO_VERSION_WITH_DOMINO_PLATFORM_WITH_OS",sReq.userLocale, Version.getDominoVersion(),Version.getDominoOS())));
				}
			}
		}
		if (bIncludeExternalURL) {
			String extUrl = DominoConfig.getExternalURL(sReq);
			sb.append(MsgResource.getDeviceMessage("ESM_WEB_STR_EXTERNAL_URL",sReq.userLocale
					, MsgResource.getServletHTMLMessage("ESM_WEB_GENERIC_POST_EXTERNAL_URL"
							,extUrl // url
							, extUrl))); // urlDisplay

			// The line break follows only the external URL section, separating it from whatever
			// comes after the footer.
			sb.append("<br role=\"presentation\"/>");
		}
		return sb.toString();
	}
	
	/**
	 * See if the login user of the given database info has remote admin access to the server
	 * 
	 * @param dbInfo
	 * @return true if the user has access otherwise false (or if any error occurs)
	 */
	private boolean verifyAdminRights(DominoDBInfo dbInfo) {
		boolean bAccess = false;
		// Under unit tests the access check is skipped and access is always granted, before dbInfo
		// is even examined.
		if (MainTaskUtil.runningJunit) return true; // skip the check when running under unit tests
		if (null == dbInfo || null == dbInfo.getLoginUserCN()) 
			return false;
		// Any NotesException leaves bAccess false, so a failed lookup denies access rather than
		// granting it.
		try {
			DominoServer domServer = new DominoServer(DominoConfig.getFullServerUserName());
			bAccess = domServer.checkServerAccess(dbInfo.getLoginUserCN(), ServerAccess.REMOTE_ADMIN);
		} catch (NotesException notesEx) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet",
						"WorkManager_WebPages", "verifyAdminRights",
						3413, 0,
						notesEx.toString()+" accessing server ("+DominoConfig.getFullServerUserName()+") for user: "+dbInfo,
						notesEx);
		}
		return bAccess;
	}

}
