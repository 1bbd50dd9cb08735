/*
 * Decides for each REST request whether user, device and device-access work goes to a local DAO or
 * to an SCN proxy DAO, and builds the URLs such proxy calls use. A request counts as smart-cloud
 * when the install is LotusLive or isSAAS=true, and as already proxied when scnproxy=true. Only a
 * smart-cloud request that is not already proxied gets an SCN DAO, which is given the request's
 * headers and UriInfo, and may have scnproxy=true written into the query map read from it. The URL
 * builders add scnproxy and force pm to AdminConstants.MAX_PROXY_PM and page to 1. Separately, the
 * class finds a user's server by parsing the reply to a remote show tell command, and turns a form
 * map into a query string.
 */
package com.pelrara.sync.admin.dao.scn;

import com.pelrara.sync.admin.ConfigEngine;
import com.pelrara.sync.admin.addin.ShowUser;
import com.pelrara.sync.admin.dao.AdminConstants;
import com.pelrara.sync.admin.dao.DefaultDeviceSettingsDao;
import com.pelrara.sync.admin.dao.DeviceDao;
import com.pelrara.sync.admin.dao.UserDao;
import com.pelrara.sync.admin.dto.DeviceAPI;
import com.pelrara.sync.admin.rest.api.RestRequestThreadLocal;
import com.pelrara.sync.admin.rest.api.RestUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import lotus.domino.NotesException;

/**
 * Utility Class for implementation of DAO's.
 *
 */
public final class ScnDaoImplUtil
{

    /**
     * Request query keys that appendQueryParams leaves off the proxy URL; every other key is
     * copied with its first value.
     */
    private static final List<String> filterQueyParmList = Arrays.asList("username", "start", "limit");

    private ScnDaoImplUtil()
    {

    }

    public static String getModifiedRequestURI(UriInfo uriInfo) {

        // Clones the request's builder so the request's own UriInfo is left as it is; pm and page
        // are replaced, while scnproxy is appended.
        UriBuilder builder = uriInfo.getRequestUriBuilder().clone();
        builder.queryParam("scnproxy", "true");
        builder.replaceQueryParam("pm", String.valueOf(AdminConstants.MAX_PROXY_PM));
        builder.replaceQueryParam("page", "1");
        return builder.build().toASCIIString();

    }


    /**
     * Starts from reqURI and keeps any query it already has, then adds the incoming request's
     * parameters; smartCloudUid is used only when the request carries a "decoded" key.
     */
    public static String appendQueryParams(String reqURI, UriInfo uriInfo, String smartCloudUid)
    {

        UriBuilder uriBuilder = UriBuilder.fromUri(reqURI);

        MultivaluedMap<String, String> queryParamsMap = uriInfo.getQueryParameters();

        if(queryParamsMap.containsKey("decoded"))
        {
            String uriPath = uriInfo.getPath();
            // With "decoded" present, the user segment of a "/users" path is replaced by
            // smartCloudUid, encoded through RestUtil.getEncodedUserName.
            if(uriPath.contains("/users"))
            {   StringBuilder pathBuilder = new StringBuilder();
                int index = uriPath.indexOf("/users/");
                // index+6 keeps everything up to and including "/users"; the encoded uid is
                // appended next, then any "/devices..." tail from the original path.
                pathBuilder.append(uriPath.substring(0,index+6 ));
                pathBuilder.append(RestUtil.getEncodedUserName(smartCloudUid));
                if(uriPath.contains("/devices"))
                {
                    // Everything from the first "/devices" to the end is kept, so for
                    // "/users/a/devices/d1" the tail "/devices/d1" survives and the old segment
                    // "a" is dropped.
                    pathBuilder.append(uriPath.substring(uriPath.indexOf("/devices"), uriPath.length()));
                }
                // The rebuilt path replaces the original one, kept under the base URI path.
                uriBuilder.replacePath(uriInfo.getBaseUri().getRawPath()).path(pathBuilder.toString());
            }
        }

        // Adds scnproxy only when it is missing; if the request already had it, the copy loop
        // below carries its value over.
        if(!queryParamsMap.containsKey("scnproxy"))
        {
            uriBuilder.queryParam("scnproxy", "true");
        }

        // replaceQueryParam drops any pm and page values already in reqURI before setting the
        // proxy values.
        uriBuilder.replaceQueryParam("pm", String.valueOf(AdminConstants.MAX_PROXY_PM));
        uriBuilder.replaceQueryParam("page", "1");

        for(String key: queryParamsMap.keySet())
        {
            if(!filterQueyParmList.contains(key))
            {
                // The value is matched, not the key, and case is ignored: a parameter whose first
                // value is "LastSyncTime" is sent with DeviceAPI.DEVICE_LAST_SYNCTIME instead.
                // Likewise "notificationType" becomes DeviceAPI.NOTIFICATION_TYPE.
                if("lastSyncTime".equalsIgnoreCase(queryParamsMap.getFirst(key)))
                {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "appendQueryParams", 110, 0,
                                "Appending query param key = " + key+", value = " + DeviceAPI.DEVICE_LAST_SYNCTIME);
                    }
                    uriBuilder.queryParam(key, DeviceAPI.DEVICE_LAST_SYNCTIME);
                }
                else if("notificationType".equalsIgnoreCase(queryParamsMap.getFirst(key)))
                {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "appendQueryParams", 115, 0,
                                "Appending query param key = " + key+", value = " + DeviceAPI.NOTIFICATION_TYPE);
                    }
                    uriBuilder.queryParam(key,  DeviceAPI.NOTIFICATION_TYPE);
                }
                else
                {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "appendQueryParams", 120, 0,
                                "Appending query param key = " + key+", value = " + queryParamsMap.getFirst(key));
                    }
                    // Only the first value of a multi-valued parameter is forwarded; queryParam
                    // appends, so a key already present in reqURI ends up with both values.
                    uriBuilder.queryParam(key, queryParamsMap.getFirst(key));
                }
            }
        }
        // toASCIIString gives the URI with any non-ASCII characters percent-encoded.
        return uriBuilder.build().toASCIIString();

    }

    /**
     * Get User DAO based on cloud.
     * @param uriInfo
     * @param headers
     * @return Dao
     */
    public static UserDao getUserDao(UriInfo uriInfo, HttpHeaders headers)
    {
        UserDao userDao ;
        MultivaluedMap<String, String> queryParamsMap = uriInfo.getQueryParameters();

        // Proxy routing happens only for a smart-cloud request that is not itself proxied; a
        // request already carrying scnproxy=true is served by the local factory's DAO.
        if(isForSmartCloud(queryParamsMap) && !isProxyServer(queryParamsMap))
        {
            // Flags the thread's REST context as an aggregator; this flag is set only on the proxy
            // branch.
            RestRequestThreadLocal.getTravelerRestContext().setAggregator(true);
            // Records scnproxy=true in the query map obtained from uriInfo before that UriInfo is
            // handed to the DAO.
            queryParamsMap.putSingle("scnproxy", "true");
            // The factory builds a new DAO on each call, so the headers and UriInfo set here
            // belong to this request's DAO only.
            ScnUserDao dao = ScnDaoFactory.getInstance().getScnUserDAO();
            dao.setHttpHeaders(headers);
            dao.setUriInfo(uriInfo);
            userDao  = dao;
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getUserDao", 153, 0,
                        "returning proxy server instance of UserDAO");
            }
        }
        else
        {
            // Local path: whichever factory ConfigEngine currently holds supplies the DAO.
            userDao = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getUserDAO();
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getUserDao", 160, 0,
                        "returning standalone instance of UserDAO");
            }
        }
        return userDao;
    }

    /**
     *  Get device Dao based on cloud.
     * @param uriInfo
     * @param headers
     * @return DeviceDao
     */
    public static DeviceDao getDeviceDao(UriInfo uriInfo, HttpHeaders headers)
    {
        DeviceDao deviceDao ;
        MultivaluedMap<String, String> queryParamsMap = uriInfo.getQueryParameters();

        // Same routing rule, thread-local flag and scnproxy marking as getUserDao, with the device
        // DAO types.
        if(isForSmartCloud(queryParamsMap) && !isProxyServer(queryParamsMap))
        {
            RestRequestThreadLocal.getTravelerRestContext().setAggregator(true);
            queryParamsMap.putSingle("scnproxy", "true");
            ScnDeviceDao dao = ScnDaoFactory.getInstance().getScnDeviceDAO();
            dao.setHttpHeaders(headers);
            dao.setUriInfo(uriInfo);
            deviceDao = dao;
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getDeviceDao", 189, 0,
                        "returning proxy server instance of DeviceDAO");
            }
        }
        else
        {
            deviceDao = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getDeviceDAO();
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getDeviceDao", 196, 0,
                        "returning standalone instance of DeviceDAO");
            }
        }
        return deviceDao;

    }

    /**
     * Get device access settings DAO based on cloud.
     * @param uriInfo
     * @param headers
     * @param getSettingsFromDevice
     * @return DefaultDeviceSettingsDao
     */
    public static DefaultDeviceSettingsDao getDeviceAccessSettingsDao(UriInfo uriInfo, HttpHeaders headers, boolean getSettingsFromDevice)
    {
        DefaultDeviceSettingsDao defaultSettingsDAO ;
        MultivaluedMap<String, String> queryParamsMap = uriInfo.getQueryParameters();

        // Unlike the user and device methods, this branch sets no aggregator flag, and it writes
        // scnproxy into the query map only when getSettingsFromDevice is true.
        if(isForSmartCloud(queryParamsMap) && !isProxyServer(queryParamsMap))
        {
            if(getSettingsFromDevice)
            {
                queryParamsMap.putSingle("scnproxy", "true");
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getDeviceAccessSettingsDao", 224, 0,
                            "returning proxy server instance of DefaultSettingsDAO");
                }
            }

            // Both cases of the smart-cloud branch get the same SCN access DAO; the cast depends
            // on what ScnDaoFactory.getDeviceAccessDao returns.
            ScnDeviceAcessDao dao = (ScnDeviceAcessDao) ScnDaoFactory.getInstance().getDeviceAccessDao();
            dao.setHttpHeaders(headers);
            dao.setUriInfo(uriInfo);
            defaultSettingsDAO  = dao;

        }
        else
        {
            // If the current factory is ScnDaoFactory, getDefaultDeviceSettingsDao throws
            // UnsupportedOperationException here.
            defaultSettingsDAO = ConfigEngine.getCurrentInstance().getCurrentDaoFactory().getDefaultDeviceSettingsDao();

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getDeviceAccessSettingsDao", 237, 0,
                        "returning standalone instance of DefaultSettingsDAO");
            }
        }
        return defaultSettingsDAO;
    }

    /**
     * Checks if request URL is forwarded from server side.
     * @param queryParamsMap
     * @return true if the scnproxy query parameter is true
     */
    public static boolean isProxyServer(MultivaluedMap<String, String> queryParamsMap)
    {
        boolean isProxyServer = false;

        // getFirst gives null when scnproxy is absent, and equalsIgnoreCase(null) is false, so a
        // missing parameter means not proxied; "TRUE" also counts as true.
        if("true".equalsIgnoreCase(queryParamsMap.getFirst("scnproxy")))
        {
            isProxyServer = true;
        }
        return isProxyServer;
    }
    /**
     * Checks if user is on smart cloud or not.
     * @param queryParamsMap
     * @return true if traveler runs inside SCN or the isSAAS query parameter is true
     */
    public static boolean isForSmartCloud(MultivaluedMap<String, String> queryParamsMap)
    {
        // Either traveler is installed in SCN or the request asks for it via the isSAAS query parameter.
        return Configuration.isInstallLotusLive() || "true".equalsIgnoreCase(queryParamsMap.getFirst("isSAAS"));

    }

    /**
     * Return absolute Server request URI
     * @param path
     * @param uriInfo
     * @return URI
     */
    public static String getAbsoluteProxyLink(UriInfo uriInfo, String path, String smartCloudUid)
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getAbsoluteProxyLink", 278, 0,
                        path);
        }
        // reqURI stays the raw path unless the base URI ends in "/api" or "/api/".
        String reqURI = path;

        String host = null;
        if(null != uriInfo)
        {
            // The request's base URI; with no uriInfo the host is empty, so the path is not joined
            // to anything.
            host = uriInfo.getBaseUri().toASCIIString();
        }
        if(null == host)
        {
            host = "";
        }
        if((host.endsWith("/api") || host.endsWith("/api/")) && (null != path))
        {
            if(path.charAt(0)=='/')
            {
                reqURI = (host + path).replaceAll("(?<!:)//", "/");
            }
            else
            {
                // A relative path gets a separating slash, which the same regex removes again when
                // the host already ends with one.
                reqURI = (host +"/"+ path).replaceAll("(?<!:)//", "/");
            }
        }

        // The joined link then gets the proxy parameters and the request's own query parameters.
        reqURI = appendQueryParams(reqURI, uriInfo, smartCloudUid);
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getAbsoluteProxyLink", 299, 0,
                        "Request URI from proxy server : " + reqURI);
        }
        return reqURI;
    }

    /**
     * Get SAAS server name of the user from cloud by sending tell commands.
     * @param smartCloudUid
     * @return the traveler server name, or null if not found
     * @throws NotesException
     */
    public static String getSAASServerFromTellCommand(String smartCloudUid) throws NotesException
    {
        String SAAScloudUrl = null;
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getSAASServerFromTellCommand", 313, 0,
                    "Command being sent to the server is: 'tell traveler show " + smartCloudUid + "'");
        }
        // Builds the remote ShowUser tell command for smartCloudUid. It is issued as the effective
        // REST user with an English locale, so the reply can be matched against the English label
        // below.
        NTSRemoteTellCommand command = new NTSRemoteTellCommand(new ShowUser(), smartCloudUid, RestUtil.getEffectiveUserName(), Locale.ENGLISH, null);
        ServerCommandTracker tracker = InterServerTransport.sendFromServlet(command);

        // Element 1 of the pair returned for "showuser" holds the reply text that is scanned line
        // by line.
        String responseCodeMessage[] = RestUtil.getResponseCode(tracker, "showuser");
        String msg = responseCodeMessage[1];
        // Splits on LF or CRLF, so each array entry is one reply line without its line ending.
        String arr[] = msg.split("\\r?\\n");
        // The server line is the show command's NTS_ADDIN_SHOW_TRAVELER_SERVER message (English).
        String serverLabel = MsgResource.getDeviceMessage("NTS_ADDIN_SHOW_TRAVELER_SERVER", Locale.ENGLISH, "").trim();
        for(int i=0; i<arr.length;i++)
        {
            // Only the first line containing the server label is used, and the value is
            // everything after its first colon, leading space included.
            if(arr[i].contains(serverLabel))
            {
                SAAScloudUrl = arr[i];
                // For a reply line "LABEL: srv1" the result is " srv1"; a line with no colon is
                // kept whole, since indexOf returns -1 and substring then starts at 0.
                SAAScloudUrl =SAAScloudUrl.substring(SAAScloudUrl.indexOf(':')+1, SAAScloudUrl.length());
                SAAScloudUrl = SAAScloudUrl.replaceAll("\\n","");
                SAAScloudUrl = SAAScloudUrl.replaceAll("\\r","");
                break;
            }
        }
        // A missing server line is only logged; the method then returns null to its caller.
        if(null == SAAScloudUrl )
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getSAASServerFromTellCommand", 332, 0,
                    "Cannot get traveler server from tell command for user " +smartCloudUid);
            }
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "getSAASServerFromTellCommand", 334, 0,
                        smartCloudUid, SAAScloudUrl);
        }

        return SAAScloudUrl;
    }

    /**
     * Build query params from MultivalueMapString
     * @param formData
     * @return query string of the form key=value&
     */
    public static String buildFromQueryParams(MultivaluedMap<String, String> formData)
    {
        StringBuilder queryParams = new StringBuilder();
        if(null != formData)
        {
            // Pairs follow the map's own iteration order, so the output order depends on the map
            // implementation.
            Iterator<Map.Entry<String, List<String>>> it = formData.entrySet().iterator();
            while (it.hasNext())
            {   
                Map.Entry<String, List<String>> pair = it.next();
                String key = pair.getKey();
                // Example: {a=[x, y], b=[1]} gives "a=" + encoded "x" + "&b=" + encoded "1" + "&",
                // and the second value "y" is dropped.
                String value = formData.getFirst(key);
                // Values are URL-encoded but keys are not, only the first value per key is kept,
                // and the result always ends with a trailing "&" unless empty; null formData gives
                // "".
                queryParams.append(key + "=" + RestUtil.getEncodedUserName(value) + "&");
            }
        }
        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.admin.dao.scn", "ScnDaoImplUtil", "buildFromQueryParams", 360, 0,
                        queryParams.toString());
        }
        return queryParams.toString();
    }

}
