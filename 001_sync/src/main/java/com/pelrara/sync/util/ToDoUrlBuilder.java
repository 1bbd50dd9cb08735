package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * Class encapsulating the logic for building a to-do URL for a device. The
 * code checks for null and blank input strings and throws an exception for
 * invalid input, but does no additional validation of the individual elements
 * of the URL.
 *
 */
public class ToDoUrlBuilder
{
    /**
     * Protocol specific to to-do tasks on Traveler.
     */
    public static final String TO_DO_INTENT = "travelertodo";

    /**
     * Format to use when creating the To-Do URL: {user@server}, {useSSL}, {deviceId}
     */
    private static final String toDoNormalMailFormatString =
            TO_DO_INTENT + "://%s/?ssl=%s&deviceId=%s";

    String deviceId;
    String externalServerUrl;
    boolean useSSL = true;

    /**
     * Creates a to-do URL builder for the specified login name and device, using the specified
     * external server URL. The resulting URL will contain the URL-encoded login name.
     *
     * @param _loginName
     * @param _deviceId
     * @param externalUrl
     * @throws InvalidParameterException - If an input is null or blank.
     */
    public ToDoUrlBuilder(String _loginName, String _deviceId, String externalUrl)
            throws InvalidParameterException
    {
        deviceId = _deviceId;
        externalServerUrl = externalUrl;
        if (StringUtil.isBasicallyEmpty(_loginName))
        {
            throw new InvalidParameterException(
                    "Invalid userId: " + _loginName);
        }
        if (StringUtil.isBasicallyEmpty(deviceId))
        {
            throw new InvalidParameterException(
                    "Invalid deviceId: " + deviceId);
        }
        if (StringUtil.isBasicallyEmpty(externalUrl))
        {
            throw new InvalidParameterException(
                    "Invalid externalUrl: " + externalUrl);
        }
        // Any scheme not starting with "https" is treated as plain http, so the "ssl" query value
        // is the string "true" only for https URLs.
        useSSL = externalUrl.toLowerCase(Locale.ENGLISH).startsWith("https");
        // strip the protocol from the URL, so that we can insert the login name
        if (useSSL)
        {
            externalServerUrl = externalUrl.substring("https://".length());
        }
        else
        {
            externalServerUrl = externalUrl.substring("http://".length());
        }

        try
        {
            // The login name is URL-encoded so that characters such as '@' or '/' in it cannot
            // split the authority, e.g. "a@b" becomes "a%40b@host".
            externalServerUrl =
                    URLEncoder.encode(_loginName, "UTF-8") + '@'
                            + externalServerUrl;
        } catch (UnsupportedEncodingException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror(
                        "com.pelrara.sync.util",
                        "ToDoUrlBuilder",
                        "<init>",
                        73,
                        0,
                        "Error trying to encode " + _loginName
                                + " as UTF-8, so it will be encoded with the default character set",
                        e);
            }
            // should not happen
            externalServerUrl =
                    URLEncoder.encode(_loginName) + '@' + externalServerUrl;
        }
    }

    /**
     * Gets the to-do URL for the device.
     *
     * @return
     */
    public String getToDoUrl()
    {
        String toDoUrl =
                String.format(
                        toDoNormalMailFormatString,
                        externalServerUrl,
                        useSSL,
                        deviceId);
        return toDoUrl;
    }
}
