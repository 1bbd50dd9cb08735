package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The purpose of this class is to show the web pages of HTML content.
 */
public class WorkManager_WebPages {

    /**
     * Protected method to return a configuration file, or a web form to generate one.
     */
    protected void handleGetClientConfigFile(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, DominoDBInfo dbInfo) {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1623, 0,
                               "DeviceType=" + sReq.deviceType, "CmdDeviceType=" + sReq.cmdDeviceType, "User=" + StringEscapeUtils.unescapeHtml(sReq.user), "UserID=" + sReq.userId,
                               "CmdUserID=" + StringEscapeUtils.unescapeHtml(sReq.cmdUserId), "Address=" + StringEscapeUtils.unescapeHtml(sReq.address));
        // This runs first, so it applies to every response below, including the 400 error pages.
        protectAgainstXFSAttacks(sRes);
        
        // Determine which device type the configuration file will be built for...
        DeviceType devType;
        // The device type from the command parameters replaces the requesting device's type only
        // when it names a specific device and belongs to a different generic family. A nonzero
        // specific type in the same family is ignored. The result decides both the profile
        // contents and the form's hidden deviceType field.
        if ((0 != sReq.cmdDeviceType.getSpecificDeviceType())&&(sReq.deviceType.getGenericDeviceType() != sReq.cmdDeviceType.getGenericDeviceType()))
            devType = sReq.cmdDeviceType;
        else devType = sReq.deviceType;
        
        StringBuilder sbWebPage = new StringBuilder(2048);

        // Build a web page so that a configuration file can be generated...
        if (!Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL.getBoolean()) {
            sbWebPage.append(MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale));
            WorkManager.getBytesSafe(sRes, sbWebPage.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "getClientConfigFile is disabled"); 
            // Both disabled cases, the server setting and the Apple/Gatekeeper check, send the
            // same ESM_WEB_003 page, header and status.
            sRes.status = 400;
        }
        else if ((!Configuration.NTS_USER_AGENT_ALLOWED_APPLE.getBoolean())||(!Gatekeeper.CLIENT_INSTALL_APPLE_PROFILE_FROM_TRAVELER_SERVER.isFeatureEnabled(sReq.userId))) {
            sbWebPage.append(MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale));
            WorkManager.getBytesSafe(sRes, sbWebPage.toString(), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "getClientConfigFile is disabled"); 
            sRes.status = 400;
        }
        else {
            appendGenericPre(sbWebPage, sReq, MsgResource.getDeviceMessage("ESM_WEB_038_GENERATE_APPLE_PROFILE", sReq.userLocale), "");

            sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_USER",
                    MsgResource.getDeviceMessage("ESM_WEB_038_GENERATE_APPLE_PROFILE_FOR_USER", sReq.userLocale,
                            StringUtil.normalizeCanonicalAddress(sReq.userId))));
            
            boolean bParameterError = false;

            // If present, validate the request...
            String configFileData = null;
            if ("getClientConfigFile".equals(sReq.command)) {
                // A command request needs a specific device type and non-empty cmdUserId and
                // address. If any one is missing, the form is shown again with an error instead of
                // a file.
                if ((0 == devType.getSpecificDeviceType())||(null == sReq.cmdUserId)||(1 > sReq.cmdUserId.length())||
                    (null == sReq.address)||(1 > sReq.address.length())) {
                    // There was a problem with the parameters
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1671, 0, "One of the parameters is missing: DeviceType=" + sReq.deviceType + ", CmdDeviceType=" + sReq.cmdDeviceType + ", CmdUserID=" + StringEscapeUtils.unescapeHtml(sReq.cmdUserId) + ", and Address=" + StringEscapeUtils.unescapeHtml(sReq.address));
                    sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_RESPONSE", "color-red",
                            MsgResource.getDeviceMessage("ESM_WEB_038_RESPONSE_MISSING_DATA", sReq.userLocale)));
                    
                    bParameterError = true;
                }
                else if ((devType.isAppleActiveSyncDevice())&&
                         (devType.getSpecificDeviceType() != 400)&&(devType.getSpecificDeviceType() <= 415)&&
                         (null != WorkManager.getLogonNameForClientConfig(sReq, dbInfo, true))&&(WorkManager.getLogonNameForClientConfig(sReq, dbInfo, true).contains("/"))) {
                    // Apple has a known issue with user id's containing a forward slash ('/')
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1690, 0, "Apple has a known issue with user id's containing a forward slash ('/'), so tell that user that it will not work");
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
                    // Only Apple ActiveSync devices whose User-Agent contains " OS 4_0", " OS 4_1"
                    // or " OS 4_2" get the cookie enablement dictionary added to the profile. The
                    // same test is repeated below to choose the notice shown on the form.
                    if ((devType.isAppleActiveSyncDevice())&&(null != sReq.userAgent)) {
                        if ((sReq.userAgent.contains(" OS 4_0"))||
                            (sReq.userAgent.contains(" OS 4_1"))||
                            (sReq.userAgent.contains(" OS 4_2"))) {
                            bAddASCookieEnablementDict = true;
                        }
                    }
                    // A null result is reported to the user as an unknown device type.
                    configFileData = getClientConfigFile(devType, sReq, dbInfo, bAddASCookieEnablementDict);
    
                    if (null != configFileData) {
                        try {
                            // The attachment filename header is set only when getBytesSafe reports
                            // that the body was written.
                            if (WorkManager.getBytesSafe(sRes, configFileData, mimeType, mimeType))
                                sRes.setHeader("Content-Disposition", "attachment; filename=" + outputFileName);
                        }
                        catch (Exception ex) {
                            if (XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1730, 0, "Error create file " + outputFileName, ex);
                            sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_RESPONSE", "color-red",
                                    MsgResource.getDeviceMessage("ESM_WEB_038_RESPONSE_FILE_ERROR", sReq.userLocale, outputFileName)));
                            // Clearing the data sends the request into the form branch below. The
                            // error message already in sbWebPage then appears above the form.
                            configFileData = null;
                        }
                    }
                    else {
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleGetClientConfigFile", 1741, 0, "Unknown device type: " + devType);
                        sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_RESPONSE", "color-red",
                                MsgResource.getDeviceMessage("ESM_WEB_038_RESPONSE_UNKNOWN_DEVICE_TYPE", sReq.userLocale, devType.getSpecificDeviceType())));
                    }
                }
            }
            
            // This branch runs whenever no profile was sent: no getClientConfigFile command, a
            // parameter error, a null profile, or an exception while writing it. If the profile
            // was non-empty and getBytesSafe returned false, configFileData is still set, so no
            // form is written either.
            if ((null == configFileData)||(1 > configFileData.length())) {
                // There was no file to give to the user, so present the web form so they can run the get file operation...
    
                String outputFileName = "ILNT.mobileconfig";
                String nonClientConfigFileRequestURI = getSafeRequestURI(sReq, sReq.requestURI);
                if (null != nonClientConfigFileRequestURI) {
                    // Strip the .../ILNT.mobileconfig portion from the request URI
                    final int indexOutputFileName = nonClientConfigFileRequestURI.indexOf(outputFileName);
                    // This cuts off the file name and the character just before it, usually the
                    // '/'. For example, "/servlet/traveler/ILNT.mobileconfig" becomes
                    // "/servlet/traveler". An index of 0 is left alone, because substring(0, -1)
                    // would throw.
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
                    sbWebPage.append(MsgResource.getServletHTMLMessage("ESM_WEB_038_RESPONSE", "color-red",
                            MsgResource.getDeviceMessage("ESM_WEB_038_RESPONSE_APPLE_COOKIE_SUPPORTED_PROFILE_ADDED", sReq.userLocale)));
                }
                
                // Initially populate the web form input fields...
                String logonName = WorkManager.getLogonNameForClientConfig(sReq, dbInfo, false);
                // The form posts back in two ways. After a parameter error it goes to the stripped
                // URI with "?action=getClientConfigFile". Otherwise it goes to the stripped URI
                // plus "/ILNT.mobileconfig". The hidden deviceType falls back to 400 when the type
                // is not device specific or a parameter error occurred.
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
                
                WorkManager.getBytesSafe(sRes, sbWebPage.toString(), "text/html; charset=UTF-8", "text/html");
            }
            
            // This runs after either the profile or the form has been written.
            checkForMissingBody(sReq, sRes);
        }
    }

    /**
     * Protected method used to return an indication as to if there is an upgraded version of the client available.
     */
    protected void handleCheckForUpdate(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) {
        protectAgainstXFSAttacks(sRes);
        // Update checks need client install to be enabled, plus an absent appName or exactly one
        // of the two known application names. Anything else gets the 400 page below.
        if ((Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL.getBoolean())&&
            ((null == sReq.appName)||("Lotus Installer".equals(sReq.appName))||("Lotus Traveler".equals(sReq.appName)))) {
    
            // Unlike the config file handler, any nonzero specific type in the command overrides
            // the device's own type here, whatever its generic family.
            final DeviceType devType = (0 == sReq.cmdDeviceType.getSpecificDeviceType()) ? sReq.deviceType : sReq.cmdDeviceType;

            String strClientVersionInstalledOnServer = ClientManager.getInstance().getClientVersion(devType, sReq.appName, sReq.userId, sReq.userLocale, false);
            final String strClientVersionInstalledOnServerConverted = ClientManager.convertServerVersionToClientVersion(strClientVersionInstalledOnServer);
            // The assignment check always uses "Lotus Traveler", even when the request comes from
            // the installer.
            final boolean isClientVersionAssigned = ClientManager.getInstance().isClientVersionAssigned(devType, "Lotus Traveler", sReq.userId, sReq.userLocale);
            int compareResult = ClientManager.getInstance().compareVersions(ClientManager.convertClientVersionToServerVersion(sReq.version), strClientVersionInstalledOnServer);
            // A client version that differs from the server's is accepted only when no version is
            // assigned for the device and user. It must also be newer or older as the matching
            // configuration setting allows. compareResult compares the client's version, converted
            // to server form, against the server's version.
            final boolean bClientNewerAndAllowed = ((!isClientVersionAssigned)&&(Configuration.NTS_CLIENT_INSTALL_ALLOW_NEWER.getBoolean())&&(0 < compareResult)) ? true : false;
            final boolean bClientOlderAndAllowed = ((!isClientVersionAssigned)&&(Configuration.NTS_CLIENT_INSTALL_ALLOW_OLDER.getBoolean())&&(0 > compareResult)) ? true : false;
            
            // This matches case-insensitively, while the appName check above is case-sensitive. It
            // selects the Installer download paths and drops the AppName and LMIAppConfigFile
            // lines from the response.
            final boolean bLMI = "Lotus Installer".equalsIgnoreCase(sReq.appName);
            
            String recDownload = null; // Will be in a form like this: /travelerclients/<Installer|Traveler>/<platform>/<version>/<file>
            if (bLMI) {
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
                    WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale), "text/html; charset=UTF-8", "text/html");
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "DeviceType " + devType + " is invalid for " + "checkForUpdate");
                    sRes.status = 400;
                    // Returning here skips the status 200 and text/plain settings below, so the
                    // error page keeps its status of 400.
                    return;
                }
            }
            else {
                if ((devType.isDeviceSpecific(120))||(devType.isDeviceSpecific(121))) {
                    String fileName = null;
                    if (devType.isDeviceSpecific(120))
                         fileName = "LotusTravelerWM6";
                    else fileName = "LotusTravelerWM6SP";
                    // The locale's toString form is placed in the file name, for example
                    // "LotusTravelerWM6_de.armV4I.cab".
                    final String localeName = sReq.userLocale.toString();
                    recDownload = "/travelerclients/Traveler/" + "wm/" + strClientVersionInstalledOnServer + "/" +
                                  fileName + "_" + localeName + ".armV4I.cab";
                    
                    // See if the locale specific file exists or if the default should be used...
                    File f = new File(Configuration.NTS_DIR_DOMINO_HTML.getString() + recDownload);
                    // If the locale-specific cab is missing, the English name is used without
                    // checking that it exists.
                    if (!f.exists()) {
                        // A locale specific version of the cab file does not exist, so use English...
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleCheckForUpdate", 1941, 0, "CAB file " + f.getAbsolutePath() + " could not be found, so English (en) will be used instead.");
                        recDownload = "/travelerclients/Traveler/" + "wm/" + strClientVersionInstalledOnServer + "/" +
                                      fileName + "_en" + ".armV4I.cab";
                    }
                }
                else if (devType.isSymbianDevice()) {
                    // Symbian types other than 210 and 220 all map to file key 402.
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
                    // Returning here skips the status 200 and text/plain settings below, so the
                    // error page keeps its status of 400.
                    return;
                }
            }
            
            String url = null;
            // The download URL is built only when the server reports a client version.
            if (null != strClientVersionInstalledOnServer) url = getSafeHTMLRoot() + recDownload;
            
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager_WebPages", "handleCheckForUpdate", 1993, 0, "url is " + url + ", application name is " + sReq.appName + ", client version is " + sReq.version + ", client installed on server is " + strClientVersionInstalledOnServerConverted + ", bClientNewerAndAllowed is " + bClientNewerAndAllowed + ", and bClientOlderAndAllowed is " + bClientOlderAndAllowed);
            
            sRes.status = 200;
            sRes.contentType = "text/plain";
            
            // Build the response...
            StringBuilder sb = new StringBuilder();
            // A missing version, or a version of "0", always produces a download response. A
            // matching or allowed version returns only a single Version line.
            if ((null != sReq.version)&&(!"0".equals(sReq.version))&&
                ((sReq.version.equals(strClientVersionInstalledOnServerConverted))||(bClientNewerAndAllowed)||(bClientOlderAndAllowed))) {
                // The client version is known by the client and it is the latest (or an allowed) version, so there is no update available
                sb.append("Version");
                sb.append('=');
                sb.append(sReq.version);
                sb.append(ISyncConstants.CRLF);
            }
            else {
                // The client version is not known or the server version of the client differs, so download it
                if (!bLMI) {
                    // Build the AppName line for the response
                    sb.append("AppName");
                    sb.append('=');
                    sb.append("Lotus Traveler");
                    sb.append(ISyncConstants.CRLF);
                }
                    
                // Continue to build the response
                sb.append("DownloadLink");
                sb.append('=');
                sb.append(url);
                sb.append(ISyncConstants.CRLF);
                sb.append("Version");
                sb.append('=');
                sb.append(strClientVersionInstalledOnServerConverted);
                sb.append(ISyncConstants.CRLF);
                
                if (!bLMI) {
                    // This line is added only for non-installer clients, after DownloadLink and
                    // Version.
                    sb.append("LMIAppConfigFile"); // Tack on the file with LMI specific data
                    sb.append('=');
                    sb.append("traveler.properties");
                    sb.append(ISyncConstants.CRLF);
                }
            }
            final String response = sb.toString();

            // The body is a set of name=value lines, each ending in CRLF and encoded as UTF-8.
            sRes.body = StringUtil.safeGetBytes(response, "UTF-8");
            // The response version is the server's version converted to client form, even when the
            // reply just echoes the client's own version.
            sRes.version = strClientVersionInstalledOnServerConverted;
        }
        else {
            WorkManager.getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale), "text/html; charset=UTF-8", "text/html");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "checkForUpdate is disabled");
            sRes.status = 400;
        }
    }
}
