package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.addin.ShowUser;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Constrained;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MsgResource;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class WorkManager_WebPages
{
    /**
     * Builds the client install panel into mainPage and returns true when the device is neither a
     * usable Android nor a usable Apple device, in which case every platform section is rendered
     * hidden and the generic "configure your device" block is shown first.
     */
    private boolean buildClientInstallLinks(NTSServletRequestSerializable sReq, DominoDBInfo dbInfo, DeviceType devType,
            String safeRequestURI, StringBuilder mainPage)
    {
        // do we want to show Android client config/install option?
        boolean isAndroidAvailable = Configuration.NTS_SERVLET_ALLOW_CLIENT_INSTALL_ANDROID.getBoolean()
                && Configuration.NTS_USER_AGENT_ALLOWED_ANDROID.getBoolean();
        boolean bAndroidInstallAppStore = isAndroidAvailable
                && !Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString().isEmpty()
                && Gatekeeper.CLIENT_INSTALL_ANDROID_FROM_APP_STORE.isFeatureEnabled(sReq.userId);
        boolean bAndroidInstallServer = isAndroidAvailable
                && Gatekeeper.CLIENT_INSTALL_ANDROID_FROM_TRAVELER_SERVER.isFeatureEnabled(sReq.userId);
        String strClientVersionInstalledOnServerAndroid = "";
        if (isAndroidAvailable)
        {
            strClientVersionInstalledOnServerAndroid = bAndroidInstallServer
                    ? ClientManager.getInstance().getClientVersion(new DeviceType(700),
                            "Lotus Traveler", sReq.userId, sReq.userLocale, false)
                    : "";
            // An empty or null version from the server means no Android package is installed
            // there, so the server download option is dropped even when its feature is enabled.
            bAndroidInstallServer = bAndroidInstallServer && null != strClientVersionInstalledOnServerAndroid
                    && !strClientVersionInstalledOnServerAndroid.isEmpty();
            // Narrows Android availability to the cases where at least one download route actually
            // exists, so an enabled platform with no link shows no section.
            isAndroidAvailable = bAndroidInstallServer || bAndroidInstallAppStore;
        }
        // do we want to show Apple client config/install option?
        boolean bAppleProfileInstallServer = Configuration.NTS_USER_AGENT_ALLOWED_APPLE.getBoolean()
                && Gatekeeper.CLIENT_INSTALL_APPLE_PROFILE_FROM_TRAVELER_SERVER.isFeatureEnabled(sReq.userId)
                && new File(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + "client/Apple.xml").exists()
                && Gatekeeper.CLIENT_INSTALL_APPLE_PROFILE_FROM_TRAVELER_SERVER.isFeatureEnabled(sReq.userId);
        boolean bAppleVerseInstallAppStore = !Configuration.NTS_CLIENT_INSTALL_LINK_APPLE_IBM_APP_STORE.getString()
                .isEmpty() && Gatekeeper.CLIENT_INSTALL_VERSE_IOS_FROM_APP_STORE.isFeatureEnabled(sReq.userId)
                && Gatekeeper.IBM_IOS_CLIENT.isFeatureEnabled(sReq.userId);
        // Apple is offered when either the server-generated profile or the app store link is
        // usable.
        boolean isAppleAvailable = bAppleProfileInstallServer || bAppleVerseInstallAppStore;
        // construct links print panel
        String safeHTMLRoot = getSafeHTMLRoot();
        Map<String, String> inputHiddenParameters = new HashMap<>();
        StringBuilder linkData = new StringBuilder(256);
        // A device counts as Android or Apple only when that platform also has a link to offer;
        // otherwise it falls through to the unknown-device layout.
        boolean isDeviceAndroid = devType.isAndroidSyncMLDevice() && isAndroidAvailable;
        boolean isDeviceApple = devType.isAppleDevice() && isAppleAvailable;
        boolean isDeviceUnknown = !isDeviceAndroid && !isDeviceApple;
        // Android section
        String androidLinkH1 = "";
        String androidDownloadLink = "";
        if (isAndroidAvailable)
        {
            String androidAddressValue = DominoConfig.getExternalURL(sReq);
            // On encode failure the raw value is kept and still sent, so the form is built either
            // way.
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
            String downloadLinkAndroidAppStore = "";
            if (bAndroidInstallAppStore)
            {
                // When the configured link is the company store keyword, only a text paragraph is
                // shown, because there is no URL to redirect to.
                if (Configuration.KEYWORD_MYSTORE.equalsIgnoreCase(Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString()))
                {
                    downloadLinkAndroidAppStore = getParagraph("AndroidAppStore", isDeviceUnknown,
                            MsgResource.getDeviceMessage("ESM_WEB_038_DOWNLOAD_ANDROID_VERSE_APP_FROM_COMPANY_APP_STORE", sReq.userLocale));
                }
                else
                {
                    final StringBuilder androidRedirectURLValueAppStore = new StringBuilder(256);
                    androidRedirectURLValueAppStore.append(safeHTMLRoot).append('/');
                    androidRedirectURLValueAppStore.append(Configuration.NTS_CLIENT_INSTALL_LINK_ANDROID_APP_STORE.getString());
                    androidRedirectURLValueAppStore.append("/NotesTraveler.apk");
                    // The same map is reused for every form, so it must be cleared before each
                    // fill or keys from the previous form would be posted too.
                    inputHiddenParameters.clear(); // reset
                    inputHiddenParameters.put("action", "GET");
                    inputHiddenParameters.put("deviceType", Integer.toString(700));
                    inputHiddenParameters.put("address", androidAddressValue);
                    inputHiddenParameters.put("userId", androidUserIdValue);
                    inputHiddenParameters.put("redirectURL", androidRedirectURLValueAppStore.toString());
                    downloadLinkAndroidAppStore = getFormLink("AndroidAppStoreFormButton", "AndroidAppStore", safeRequestURI,
                            inputHiddenParameters, "btn-link-normal",
                            MsgResource.getDeviceMessage("ESM_WEB_038_DOWNLOAD_ANDROID_VERSE_APP_FROM_GOOGLE_PLAY_APP_STORE", sReq.userLocale),
                            isDeviceUnknown);
                }
            }
            String downloadLinkAndroidServer = "";
            if (bAndroidInstallServer)
            {
                final StringBuilder androidRedirectURLValueServer = new StringBuilder(256);
                androidRedirectURLValueServer.append(safeHTMLRoot)
                        .append("/travelerclients")
                        .append("/Traveler")
                        .append("/android").append('/');
                androidRedirectURLValueServer.append(strClientVersionInstalledOnServerAndroid).append('/')
                        .append(ClientManager.mapClientTypesToFileNames.get(Integer.valueOf(200)));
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
            // linkData is shared across the sections and must be emptied before each one is built.
            linkData.setLength(0);
            if (bAndroidInstallAppStore)
            {
                // App store link comes first; the server link is appended after it only when both
                // routes are enabled.
                androidDownloadLink = downloadLinkAndroidAppStore + (bAndroidInstallServer ? downloadLinkAndroidServer : "");
            }
            else if (bAndroidInstallServer)
            {
                androidDownloadLink = downloadLinkAndroidServer;
            }
            linkData.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_CLIENT_INSTALL_TITLE", "", androidDownloadLink));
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
            String downloadLinkAppleProfile = "";
            if (bAppleProfileInstallServer)
            {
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
                if (Configuration.KEYWORD_MYSTORE.equalsIgnoreCase(Configuration.NTS_CLIENT_INSTALL_LINK_APPLE_IBM_APP_STORE.getString()))
                {
                    downloadLinkAppleVerse = getParagraph("AppleAppLink", isDeviceUnknown,
                            MsgResource.getDeviceMessage("ESM_WEB_038_DOWNLOAD_APPLE_TRAVELER_APP_COMPANY_APP_STORE", sReq.userLocale));
                }
                else
                {
                    downloadLinkAppleVerse = getLink("AppleAppLink", isDeviceUnknown,
                            Configuration.NTS_CLIENT_INSTALL_LINK_APPLE_IBM_APP_STORE.getString(),
                            MsgResource.getDeviceMessage("ESM_WEB_038_DOWNLOAD_APPLE_TRAVELER_APP_APPLE_APP_STORE", sReq.userLocale));
                }
            }
            // see if Verse client is supported by this device info
            linkData.setLength(0);
            // The Verse app link is offered to non-Apple devices and to Apple devices whose
            // specific type is above 430; other Apple devices get only the profile link.
            if (bAppleVerseInstallAppStore && (!devType.isAppleDevice() || devType.getSpecificDeviceType() > 430))
            {
                appleDownloadLink = downloadLinkAppleVerse + (bAppleProfileInstallServer ? downloadLinkAppleProfile : "");
            }
            else if (bAppleProfileInstallServer)
            {
                appleDownloadLink = downloadLinkAppleProfile;
            }
            linkData.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_CLIENT_INSTALL_TITLE", "", appleDownloadLink));
            linkData.append(getParagraph("AppleId", isDeviceUnknown,
                    MsgResource.getDeviceMessage("ESM_WEB_010_CLIENT_INSTALL_APPLE", sReq.userLocale,
                            MsgResource.getDeviceMessage("ESM_WEB_STR_APPLE", sReq.userLocale))));
            appleLinkH1 = linkData.toString();
        }
        // unknown device section
        linkData.setLength(0);
        // The unknown-device block is always built with its title hidden; its paragraph is visible
        // only when the device is unknown.
        linkData.append(MsgResource.getServletHTMLMessage("ESM_WEB_010_CLIENT_INSTALL_TITLE", " id=\"UnknownClientInstall\" hidden",
                MsgResource.getDeviceMessage("ESM_WEB_STR_CONFIGURE_YOUR_DEVICE", sReq.userLocale)));
        linkData.append(getParagraph("UnknownId", isDeviceUnknown,
                MsgResource.getDeviceMessage("ESM_WEB_010_CLIENT_INSTALL_UNKNOWN", sReq.userLocale)));
        String unknownH1 = linkData.toString();
        // show client config download URL in right order for known device types
        if (isDeviceAndroid)
        {
            // Android title with bold links
            androidLinkH1 = androidLinkH1.replaceAll("btn-link-normal", "btn-link-bold");
            mainPage.append(androidLinkH1);
            // Cleared so the trailing loop below does not print the Android links a second time.
            isAndroidAvailable = false; // no need to output links below
        }
        else if (isDeviceApple)
        {
            // Apple title with bold links
            appleLinkH1 = appleLinkH1.replaceAll("btn-link-normal", "btn-link-bold");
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
            mainPage.append(androidDownloadLink);
        }
        if (isAppleAvailable)
        {
            mainPage.append(appleDownloadLink);
        }
        return isDeviceUnknown;
    }
    
    /**
     * Values are inserted as given with no HTML escaping; callers pass ready markup or configured
     * URLs.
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
     * Renders a POST form whose hidden inputs carry the map entries, in the map's iteration order,
     * and a single submit button; a null or empty map yields a form with only the button.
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
     * Builds the device status HTML: red warnings for an unavailable database and for any response
     * body, a green OK line only when neither warning was added, then the per-device status from
     * ShowUser.
     */
    private String getStatusMessageFriendly(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes)
    {
        int rcShowUser = 0;
        // ShowUser writes its console output here so it is discarded instead of reaching standard
        // output.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(); // prevent output to standard stream
        final PrintStream printS = new PrintStream(out);
        StringBuilder friendlyDeviceStatus = new StringBuilder(256);
        Connection connectionSaved = null;
        try
        {
            // Uses the response's connection key when present, otherwise derives one from the
            // request fields.
            connectionSaved = ConnectionManager.getInstance().getConnection(sRes.action, sRes.userId,
                    null != sRes.connectionKey && !sRes.connectionKey.isEmpty()
                            ? sRes.connectionKey
                            : ConnectionManager.calculateConnectionKey(sRes.userId, sRes.deviceId, sRes.deviceType, sRes.action, sRes.command, sRes.collectionId, sRes.clientId));
            final StringBuilder sbCmd = new StringBuilder("User");
            sbCmd.append(" ").append(sReq.userId); // build command string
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
            // The connection is always returned in finally; if it cannot be registered again it is
            // shut down so it does not leak.
            if (null != connectionSaved && !ConnectionManager.getInstance().registerConnection(connectionSaved))
            {
                connectionSaved.shutdown(true);
            }
        }
        StringBuilder friendlyStatus = new StringBuilder(1024);
        // Return code 12 from ShowUser is treated the same as the database being down.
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
        // An empty buffer means no warning was written, so the green status line is shown.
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
        friendlyStatus.append("<b>");
        friendlyStatus.append(friendlyDeviceStatus);
        // When the device status is empty or ends with a break, the buffer ends with two breaks;
        // one is cut so only a single break precedes the closing tag.
        if (friendlyStatus.toString().endsWith("<br role=\"presentation\"/><br role=\"presentation\"/>"))
        {
            // delete to get only one <br role="presentation"/>
            friendlyStatus.setLength(friendlyStatus.length() - "<br role=\"presentation\"/>".length());
        }
        friendlyStatus.append("</b>");
        return friendlyStatus.toString();
    }
}
